/*
 * Exercises each token's two abilities end to end. Players join through console lines, a token is
 * given and held, and sneak clicks fire its right- and left-click abilities. Assertions then read
 * game state directly: potion amplifiers, health, velocity, positions, blocks, owned entities and
 * the plugin's cooldown manager. Printed output is checked for messages. Summoned mobs are matched
 * to their owner through an "owner" key in each entity's persistent data, which holds the owner's
 * UUID string, and timed effects are advanced with wait lines.
 */
package org.zennora.zennora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.zennora.zennora.tokens.MobToken;

class TokenAbilityTest extends ServerTestBase {

    /**
     * Returns null when no player of that name is online, which would surface as a
     * NullPointerException in the callers.
     */
    private Player player(String name) {
        return Bukkit.getPlayer(name);
    }

    // Gives the token into an emptied inventory and holds it
    private void hold(String name, String tokenId) {
        // Clearing first lets the given token take slot 0, which the hold line then selects; an
        // older token left behind could otherwise sit in that slot.
        player(name).getInventory().clear();
        run("token give " + name + " " + tokenId, "hold " + name + " 0");
    }

    private List<Entity> ownedBy(String name, EntityType type) {
        // Entities without this plugin-scoped key, or tagged with another UUID, are dropped, since
        // equals on the UUID string is false for a missing value.
        NamespacedKey owner = new NamespacedKey(plugin, "owner");
        String uuid = player(name).getUniqueId().toString();
        return player(name).getWorld().getEntities().stream()
                .filter(e -> e.getType() == type
                        && uuid.equals(e.getPersistentDataContainer().get(owner, PersistentDataType.STRING)))
                .toList();
    }

    /**
     * Takes every entity of the type in Steve's world, owned or not, so unowned spawns are seen as
     * well.
     */
    private List<Entity> all(EntityType type) {
        return player("Steve").getWorld().getEntities().stream().filter(e -> e.getType() == type).toList();
    }

    private int amplifier(String name, PotionEffectType type) {
        PotionEffect effect = player(name).getPotionEffect(type);
        // -1 marks an absent effect and keeps it apart from amplifier 0, which is level I.
        return effect == null ? -1 : effect.getAmplifier();
    }

    @Test
    void everyTokenUsesBothAbilitiesOnSneakClicksWithCooldowns() {
        run("join Steve", "join Alex");
        StringBuilder out = new StringBuilder();
        // Every registered token is used in turn by the same holder, so cooldowns are checked per
        // token while earlier tokens may still be cooling down.
        for (MobToken token : plugin.getTokenManager().getAllTokens()) {
            hold("Steve", token.getId());
            // Right then left sneak-click fire the two abilities; the wait lets delayed tasks run,
            // so anything they print lands in the collected output.
            out.append(run("use Steve right sneak", "use Steve left sneak", "wait 20"));
            // The admin token has no cooldown; the enderman's primary cools down after its teleport (below)
            if (!token.getId().equals("admin")) {
                // The enderman is exempt from the primary check because its primary only opens a
                // player picker here; its cooldown begins after the teleport.
                assertTrue(token.getId().equals("enderman") || plugin.getCooldownManager().isOnCooldown(player("Steve"), token), token.getId());
                assertTrue(plugin.getCooldownManager().isOnSecondaryCooldown(player("Steve"), token), token.getId());
            }
        }
        // Output from all tokens is gathered first, so one assertion catches an exception or
        // SEVERE line from any of them.
        assertFalse(out.toString().contains("Exception") || out.toString().contains("SEVERE"), out.toString());
        // Somewhere in the run an actionbar must have shown ten filled segments followed by 20s.
        assertTrue(out.toString().contains("[Steve actionbar] §a■§a■§a■§a■§a■§a■§a■§a■§a■§a■ §f- §e20s"), out.toString());
    }

    @Test
    void plainClicksCoolingDownAndDisabledTokensOrWorldsAreRefused() {
        run("join Steve");
        hold("Steve", "pig");
        // A plain right-click must not fire the ability, the sneak click does, and an immediate
        // repeat is held back by the cooldown.
        assertFalse(run("use Steve right").contains("Truffle Feast"));
        assertTrue(run("use Steve right sneak").contains("Truffle Feast"));
        assertFalse(run("use Steve right sneak").contains("Truffle Feast"));

        // The in-memory config is changed with no reload, so this passes only if the enabled flag
        // is read when the ability is used.
        plugin.getConfig().set("tokens.pig.enabled", false);
        String out = run("use Steve left sneak");
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §cThis token is disabled!") && !out.contains("Hog Rush"), out);

        plugin.getConfig().set("tokens.pig.enabled", true);
        // Steve is in the world named "world", so listing it refuses use even though the token
        // itself is enabled again.
        plugin.getConfig().set("disabled-worlds", List.of("world"));
        out = run("use Steve left sneak");
        assertTrue(out.contains("[Steve] §f§lxTokenSMP §cTokens are disabled in this world!") && !out.contains("Hog Rush"), out);
    }

    @Test
    void shadowTeleportPicksAPlayerCountsDown15SecondsTeleportsThenCoolsDown() {
        // Alex stands 100 blocks away along x, so the teleport shows as a jump in Steve's
        // position.
        run("join Steve", "join Alex", "move Alex 100 64 0");
        hold("Steve", "enderman");
        String out = run("use Steve right sneak");
        // The primary opens a selection menu whose slot 0 holds a player head belonging to Alex.
        assertTrue(out.contains("[Steve opened] §5§lShadow Teleport §7- Select Player\n  0: PLAYER_HEAD"), out);
        assertTrue(out.contains("owner=Alex"), out);

        // 280 ticks, 14 seconds at 20 ticks a second, fall short of the 15-second countdown, so
        // Steve is still at x 0 and no cooldown has begun.
        out = run("click Steve 0", "wait 280");
        assertTrue(out.contains("[Steve actionbar] §5§lShadow Teleport §7in §d15s §7to §aAlex"), out);
        assertEquals(0, player("Steve").getLocation().getX());
        assertFalse(plugin.getCooldownManager().isOnCooldown(player("Steve"), plugin.getTokenManager().getToken("enderman")));

        // Another 40 ticks bring the total to 16 seconds, past the countdown. Steve must now be
        // within 3 blocks of Alex's spot, and the cooldown has started.
        run("wait 40");
        assertTrue(player("Steve").getLocation().distance(new Location(player("Alex").getWorld(), 100, 64, 0)) < 3);
        assertTrue(plugin.getCooldownManager().isOnCooldown(player("Steve"), plugin.getTokenManager().getToken("enderman")));
    }

    @Test
    void ownedSummonsDoNotTargetTheirOwnerTrustedPlayersOrEachOther() {
        run("join Steve", "join Alex");
        hold("Steve", "zombie");
        run("use Steve right sneak");
        List<Entity> horde = ownedBy("Steve", EntityType.ZOMBIE);
        Mob zombie = (Mob) horde.get(0);

        // Each setTarget here must be undone, leaving no target: first for the owner, then for a
        // fellow summon of the same owner, then for Alex once trusted.
        zombie.setTarget(player("Steve"));
        assertNull(zombie.getTarget());
        zombie.setTarget((Mob) horde.get(1));
        assertNull(zombie.getTarget());
        run("token trust Alex");
        zombie.setTarget(player("Alex"));
        assertNull(zombie.getTarget());

        // After untrust the same call sticks, so trust is looked up each time a target is set.
        run("token untrust Alex");
        zombie.setTarget(player("Alex"));
        assertEquals(player("Alex"), zombie.getTarget());
    }

    @Test
    void zombieSummonsAnOwnedHordeAgainstEnemiesAndGivesUndeadStrength() {
        run("join Steve", "join Alex");
        hold("Steve", "zombie");
        // The wait gives the spawned horde time to pick targets. Each of the three must be on
        // Alex, the only other player.
        run("use Steve right sneak", "use Steve left sneak", "wait 20");
        List<Entity> horde = ownedBy("Steve", EntityType.ZOMBIE);
        assertEquals(3, horde.size());
        horde.forEach(z -> assertEquals(player("Alex"), ((Mob) z).getTarget()));
        assertEquals(1, amplifier("Steve", PotionEffectType.INCREASE_DAMAGE));
        assertEquals(0, amplifier("Steve", PotionEffectType.DAMAGE_RESISTANCE));
    }

    @Test
    void wolfSummonsAnOwnedPackAndHowlEmpowersTheUserAndTrustedPlayers() {
        // Bob joins untrusted as the control: he gets no Speed, while Steve and trusted Alex both
        // get Speed II and Strength I.
        run("join Steve", "join Alex", "join Bob", "token trust Alex");
        hold("Steve", "wolf");
        run("use Steve right sneak", "use Steve left sneak");
        assertEquals(3, ownedBy("Steve", EntityType.WOLF).size());
        for (String name : List.of("Steve", "Alex")) {
            assertEquals(1, amplifier(name, PotionEffectType.SPEED), name);
            assertEquals(0, amplifier(name, PotionEffectType.INCREASE_DAMAGE), name);
        }
        assertEquals(-1, amplifier("Bob", PotionEffectType.SPEED));
    }

    @Test
    void pigFeastFillsHungerAndHogRushDashesIntoAnEnemyInFront() {
        // Yaw -90 faces Steve toward positive x, so the dash shows as positive x velocity and
        // carries into Alex in front of him.
        run("join Steve", "join Alex", "look Steve -90 0");
        hold("Steve", "pig");
        // Hunger is lowered first so that the feast's refill to 20 can be seen.
        player("Steve").setFoodLevel(5);
        run("use Steve right sneak", "use Steve left sneak", "wait 2");
        assertEquals(20, player("Steve").getFoodLevel());
        assertEquals(1, amplifier("Steve", PotionEffectType.REGENERATION));
        assertTrue(player("Steve").getVelocity().getX() > 0);
        assertTrue(player("Alex").getVelocity().getX() > 0);
        // The rush's hit must leave Alex at exactly 14 health.
        assertEquals(14.0, player("Alex").getHealth());
    }

    @Test
    void witherSkeletonWithersBurnsAndWeakensEnemiesButSparesTrustedPlayers() {
        run("join Steve", "join Alex", "join Bob", "token trust Bob");
        hold("Steve", "wither_skeleton");
        run("use Steve right sneak", "use Steve left sneak");
        assertEquals(1, amplifier("Alex", PotionEffectType.WITHER));
        assertEquals(0, amplifier("Alex", PotionEffectType.WEAKNESS));
        assertTrue(player("Alex").getFireTicks() > 0);
        assertEquals(-1, amplifier("Bob", PotionEffectType.WITHER));
        assertEquals(0, player("Bob").getFireTicks());
    }

    @Test
    void enderGuardianShieldsTheUserAndVoidPulseKnocksEnemiesAway() {
        run("join Steve", "join Alex");
        hold("Steve", "ender_guardian");
        run("use Steve right sneak", "use Steve left sneak");
        // Steve must get Resistance II and Absorption II; the pulse pushes Alex toward positive x
        // and leaves him at 12 health.
        assertEquals(1, amplifier("Steve", PotionEffectType.DAMAGE_RESISTANCE));
        assertEquals(1, amplifier("Steve", PotionEffectType.ABSORPTION));
        assertTrue(player("Alex").getVelocity().getX() > 0);
        assertEquals(12.0, player("Alex").getHealth());
    }

    @Test
    void beesGolemsAndTheAxeSlamSpareFellowSummonsAndTrustedPlayers() {
        // Alex is trusted and Bob is moved 100 blocks off, so no enemy is near the summons.
        run("join Steve", "join Alex", "join Bob", "token trust Alex", "move Bob 100 64 0");
        hold("Steve", "bee");
        run("use Steve right sneak", "wait 120");
        // No bee may have a target after 120 ticks; the bees are then removed so they cannot
        // affect the later checks.
        all(EntityType.BEE).forEach(bee -> assertNull(((Mob) bee).getTarget()));
        all(EntityType.BEE).forEach(Entity::remove);

        // With no enemy near, the slam lands where the player stands and spares the player's own army
        hold("Steve", "vindicator");
        run("use Steve right sneak", "use Steve left sneak", "wait 40");
        assertEquals(0, player("Steve").getLocation().getX());
        for (EntityType type : List.of(EntityType.VINDICATOR, EntityType.VEX)) {
            // Every vindicator and vex Steve owns must still be at full health after the slam.
            ownedBy("Steve", type).forEach(e -> assertEquals(((LivingEntity) e).getMaxHealth(), ((LivingEntity) e).getHealth()));
        }

        hold("Steve", "iron_golem");
        run("use Steve right sneak", "wait 5");
        // With Alex trusted and Bob far off, no golem may have a target.
        all(EntityType.IRON_GOLEM).forEach(golem -> assertNull(((Mob) golem).getTarget()));
    }

    @Test
    void frostPrisonReleasesOnlyThePlayersThatItFroze() {
        run("join Steve", "join Alex");
        hold("Steve", "snow_golem");
        hold("Alex", "snow_golem");
        // By the end, Steve's prison is 410 ticks old and Alex's only 210. The first must have let
        // Alex go while the second still holds Steve.
        run("use Steve right sneak", "wait 200", "use Alex right sneak", "wait 210");
        // Steve's prison is over; Alex's, which froze Steve, is not
        run("move Alex 10 64 0", "move Steve 10 64 0");
        assertEquals(10, player("Alex").getLocation().getX());
        // Steve's move is refused and he stays at x 0, so the end of Steve's own prison did not
        // free a player another prison froze.
        assertEquals(0, player("Steve").getLocation().getX());
    }

    @Test
    void batBlastsOnceOnLandingNotAtTakeoffNorAgainWhenTheFlightEnds() {
        // Alex's health is read as the baseline only after the 100-tick wait following the joins.
        run("join Steve", "join Alex", "wait 100");
        double full = player("Alex").getHealth();
        hold("Steve", "bat");
        run("use Steve right sneak", "wait 3");
        // Unchanged health three ticks after the cast means the takeoff itself did not blast.
        assertEquals(full, player("Alex").getHealth());

        // Raising Steve 6 blocks and dropping him back counts as one landing, which costs Alex
        // exactly 6 health. The following 500 ticks must bring no second hit when the flight ends.
        run("move Steve 0 70 0", "wait 5", "move Steve 0 64 0", "wait 5");
        assertEquals(full - 6, player("Alex").getHealth());
        run("wait 500");
        assertEquals(full - 6, player("Alex").getHealth());
    }

    @Test
    void fangsSpiralForItsFifteenSecondsAndTheClimbEndsInASlowFall() {
        run("join Steve");
        hold("Steve", "evoker");
        run("use Steve left sneak", "wait 100");
        // 100 ticks, five seconds, into the fifteen-second spiral, fangs must still be present.
        assertFalse(all(EntityType.EVOKER_FANGS).isEmpty());

        // The arrow rain is spread over its two seconds
        hold("Steve", "skeleton");
        run("use Steve right sneak", "wait 10");
        // Ten ticks into the rain fewer than 100 arrows may exist, so the arrows are not all
        // spawned at once.
        assertTrue(all(EntityType.ARROW).size() < 100);

        hold("Steve", "spider");
        run("use Steve left sneak", "wait 201");
        assertEquals(-1, amplifier("Steve", PotionEffectType.LEVITATION));
        assertEquals(0, amplifier("Steve", PotionEffectType.SLOW_FALLING));
    }

    @Test
    void lookTeleportTakesCaveAirWaterIsFrozenOnlyUnderfootAndTheDashKnocksBackAtItsOwnSpeed() {
        run("join Steve", "join Alex");
        World world = player("Steve").getWorld();
        // Steve stands in a two-block cave-air pocket looking straight down. The left-click must
        // treat cave air as open space, print no refusal, keep his x and pitch and start the
        // secondary cooldown.
        world.getBlockAt(0, 60, 0).setType(Material.CAVE_AIR);
        world.getBlockAt(0, 61, 0).setType(Material.CAVE_AIR);
        hold("Steve", "enderman");
        String out = run("move Steve 0.5 60 0.5", "look Steve 0 90", "use Steve left sneak");
        assertFalse(out.contains("Cannot teleport"), out);
        assertEquals(0.5, player("Steve").getLocation().getX());
        assertEquals(90, player("Steve").getLocation().getPitch());
        assertTrue(plugin.getCooldownManager().isOnSecondaryCooldown(player("Steve"), plugin.getTokenManager().getToken("enderman")));

        // A three-block water column at x 20: of its blocks, only the one below Steve's feet at y
        // 63 may become blue ice, even after the small move that follows the cast.
        for (int y = 63; y <= 65; y++) {
            world.getBlockAt(20, y, 0).setType(Material.WATER);
        }
        hold("Steve", "guardian");
        run("move Steve 20.5 64 0.5", "use Steve right sneak", "move Steve 20.5 64 0.6");
        assertEquals(Material.BLUE_ICE, world.getBlockAt(20, 63, 0).getType());
        assertEquals(Material.WATER, world.getBlockAt(20, 64, 0).getType());
        assertEquals(Material.WATER, world.getBlockAt(20, 65, 0).getType());

        hold("Steve", "horse");
        run("move Steve 0 64 0", "look Steve -90 0", "use Steve left sneak", "wait 1");
        // Facing +x, the horse dash must give Alex an x velocity of exactly 1.5 one tick later.
        assertEquals(1.5, player("Alex").getVelocity().getX(), 1e-9);
    }

    @Test
    void areaAbilitiesSpareTheCasterAndOwnSummonsAndNeverPullEnemiesIn() {
        // Pitch 90 aims Steve straight down, so an area cast lands at his own feet and would
        // poison him if he were not spared.
        run("join Steve", "join Alex", "look Steve 0 90");
        hold("Steve", "chicken");
        run("use Steve right sneak");
        assertEquals(-1, amplifier("Steve", PotionEffectType.POISON));

        hold("Steve", "zombie");
        run("use Steve right sneak");
        hold("Steve", "wither_skeleton");
        run("use Steve right sneak");
        // The zombies from the previous cast belong to Steve, so the wither area must leave them
        // without Wither.
        ownedBy("Steve", EntityType.ZOMBIE).forEach(z -> assertFalse(((LivingEntity) z).hasPotionEffect(PotionEffectType.WITHER)));

        hold("Steve", "creeper");
        // Alex at 13,13 stands off to the side; a negative x velocity after the creeper cast would
        // mean a pull toward Steve at the origin.
        run("move Alex 13 64 13", "use Steve right sneak", "wait 40");
        assertTrue(player("Alex").getVelocity().getX() >= 0);
    }

    @Test
    void dashesAndTheSonicBeamHitEachEnemyOnceAWallStopsItAndTrustedPlayersDoNotStopTheWardenBeam() {
        run("join Steve", "join Alex", "look Steve -90 0", "cooldown Steve");
        hold("Steve", "horse");
        // The horse dash leaves Alex at 14 and the ravager dash at 4, each landing only one hit
        // although 20 ticks pass after each.
        run("use Steve left sneak", "wait 20");
        assertEquals(14.0, player("Alex").getHealth());
        hold("Steve", "ravager");
        run("use Steve left sneak", "wait 20");
        assertEquals(4.0, player("Alex").getHealth());

        World world = player("Steve").getWorld();
        // An iron golem spawned 8 blocks ahead must keep 20 health after the left-click.
        LivingEntity golem = (LivingEntity) world.spawnEntity(new Location(world, 8, 64, 0), EntityType.IRON_GOLEM);
        hold("Steve", "warden");
        run("move Alex 0 64 50", "use Steve left sneak", "wait 60");
        assertEquals(20.0, golem.getHealth());

        // A wall one block thick between two steps of the beam shields what stands behind it
        golem.remove();
        // Two stone blocks at x 5 form a wall between Steve and Alex at x 10, so the beam must
        // leave Alex at 20.
        world.getBlockAt(5, 64, 0).setType(Material.STONE);
        world.getBlockAt(5, 65, 0).setType(Material.STONE);
        player("Alex").setHealth(20);
        run("move Alex 10 64 0", "use Steve left sneak", "wait 60");
        assertEquals(20.0, player("Alex").getHealth());

        world.getBlockAt(5, 64, 0).setType(Material.AIR);
        world.getBlockAt(5, 65, 0).setType(Material.AIR);
        // With the wall gone, trusted Bob stands in the path. Bob must come out untouched, while
        // Alex, behind him, must end at 0.5 health.
        run("join Bob", "move Bob 6 64 0", "token trust Bob", "use Steve right sneak", "wait 80");
        assertEquals(0.5, player("Alex").getHealth());
        assertEquals(20.0, player("Bob").getHealth());
    }

    @Test
    void dragonBreathLandsWhereItWasAimedAndTheInkTeleportShunsHarmfulGround() {
        run("join Steve", "look Steve 0 60");
        hold("Steve", "ender_dragon");
        // Steve moves to 5,5 right after the cast, yet the cloud must sit within 1 block of x 0,
        // where he aimed, not where he went.
        run("use Steve right sneak", "move Steve 5 64 5", "wait 25");
        assertEquals(0, all(EntityType.AREA_EFFECT_CLOUD).get(0).getLocation().getX(), 1);

        World world = player("Steve").getWorld();
        // Magma covers y 63 wherever x*x+z*z is at least 81, radius 9 out to 21, so only grass
        // within radius 9 is safe ground for the ink teleport.
        for (int x = -21; x <= 21; x++) {
            for (int z = -21; z <= 21; z++) {
                if (x * x + z * z >= 81) {
                    world.getBlockAt(x, 63, z).setType(Material.MAGMA_BLOCK);
                }
            }
        }
        hold("Steve", "squid");
        run("move Steve 0 64 0", "use Steve left sneak", "wait 15");
        assertEquals(Material.GRASS_BLOCK, player("Steve").getLocation().add(0, -1, 0).getBlock().getType());
    }
}
