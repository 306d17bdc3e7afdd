/*
 * Gives the player two timed abilities built from scheduled Bukkit tasks. The primary applies a
 * strong speed potion for 100 ticks and starts three independent particle tasks. Each of those
 * runs every tick for the same 100 ticks and reads the player's live location on each run, so the
 * effects follow the player. The secondary launches the player forward, then runs a dust-trail
 * task and a hit-detection task side by side for 10 ticks. Those two tasks share the dash
 * direction vector, and the hit task keeps a per-dash set of already-hit entity IDs. Every task
 * stops itself through its own tick counter.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.tokens.MobToken;

public class HorseToken extends MobToken {

    public HorseToken(XTokenSMP plugin) {
        super(plugin, "horse", "Horse Token", 
              "Swift Gallop", "Grants speed and jump boost", 15,
              "Forward Dash", "Forward dash that knocks back and damages enemies", 20,
              1015, 15);
    }

    @Override
    public void activateAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_GALLOP, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.5f);
        // Duration is in ticks, so 100 ticks is 5 seconds at 20 ticks per second, matching the
        // 100-tick effect tasks; the amplifier is zero-based, so 4 means Speed V.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 4));
        
        // Create lightning trail effect
        createLightningTrail(player);
        
        // Create speed rings around player
        createSpeedRings(player);
        
        // Create motion blur effect
        createBlurMotion(player);
    }
    
    private void createLightningTrail(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                Location playerLoc = player.getLocation();
                // getDirection is a unit vector that includes pitch, so the point one block behind
                // rises when the player looks down and sinks when the player looks up.
                Location behindPlayer = playerLoc.clone().subtract(playerLoc.getDirection().multiply(1));
                
                // Create electric sparks behind player
                for (int i = 0; i < 5; i++) {
                    // These offsets spread the sparks over a 0.5-block-wide square centred behind
                    // the player, from 0 to 1 block upward.
                    double offsetX = (Math.random() - 0.5) * 0.5;
                    double offsetY = Math.random() * 1.0;
                    double offsetZ = (Math.random() - 0.5) * 0.5;
                    
                    Location trailLoc = behindPlayer.clone().add(offsetX, offsetY, offsetZ);
                    player.getWorld().spawnParticle(Particle.END_ROD, trailLoc, 1, 0, 0, 0, 0);
                }
                
                // Play galloping sounds
                if (ticks % 5 == 0) {
                    player.playSound(player.getLocation(), Sound.ENTITY_HORSE_GALLOP, 0.4f, 1.2f);
                }
                
                // ticks is incremented before this check, so the body runs exactly 100 times
                // before it cancels.
                if (ticks >= 100) { // 5 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    
    private void createSpeedRings(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                
                // Rings appear on ticks 10, 20, ... 100, ten rings in all, and the location is
                // only read on those ticks.
                if (ticks % 10 == 0) { // Every 0.5 seconds
                    Location playerLoc = player.getLocation();
                    Location ringCenter = playerLoc.clone().subtract(playerLoc.getDirection().multiply(0.5));
                    
                    // Create ring of particles
                    double radius = 1.0;
                    int points = 15;
                    
                    for (int i = 0; i < points; i++) {
                        // Fifteen points split the circle into steps of 24 degrees.
                        double angle = (2 * Math.PI * i) / points;
                        
                        // Calculate ring position perpendicular to movement direction
                        Vector playerDir = playerLoc.getDirection();
                        Vector perpVec1 = new Vector(0, 1, 0);
                        // Crossing the look direction with straight up gives a horizontal vector
                        // at right angles to it, so the ring lies in the plane of up and sideways
                        // and faces along the look direction.
                        Vector perpVec2 = playerDir.clone().crossProduct(perpVec1).normalize();
                        
                        Vector ringPos = perpVec1.clone().multiply(radius * Math.sin(angle))
                                                        .add(perpVec2.clone().multiply(radius * Math.cos(angle)));
                        
                        Location particleLoc = ringCenter.clone().add(ringPos);
                        // REDSTONE particles take a DustOptions, which sets the RGB colour and a
                        // size of 1.
                        player.getWorld().spawnParticle(Particle.REDSTONE, particleLoc, 
                            1, 0, 0, 0, 0, new Particle.DustOptions(Color.fromRGB(173, 216, 230), 1f));
                    }
                    
                    player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 0.3f, 1.5f);
                }
                
                if (ticks >= 100) { // 5 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    
    private void createBlurMotion(Player player) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                Location playerLoc = player.getLocation();
                
                // Create smoke trail behind player as motion blur
                for (int i = 0; i < 3; i++) {
                    // Distances of 0, 0.4 and 0.8 put the first cloud at the player's own location
                    // and the other two trailing behind.
                    double distance = i * 0.4;
                    Location blurLoc = playerLoc.clone().subtract(playerLoc.getDirection().multiply(distance));
                    player.getWorld().spawnParticle(Particle.CLOUD, blurLoc, 1, 0.2, 0.4, 0.2, 0);
                }
                
                if (ticks >= 100) { // 5 seconds
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_GALLOP, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_BREATHE, 0.8f, 1.2f);
        performForwardDash(player);
    }
    
    private void performForwardDash(Player player) {
        Vector dashDirection = player.getLocation().getDirection();
        // setY replaces the vertical part of the unit look vector rather than adding to it.
        // Looking level along negative Z gives (0, 0.2, -1), so the velocity below is (0, 0.5,
        // -2.5). Even looking down, the dash still gets a slight lift.
        dashDirection.setY(0.2); // Slight upward angle
        
        player.setVelocity(dashDirection.clone().multiply(2.5));
        
        // Create dust trail
        createDashParticles(player, dashDirection);
        
        // The set is shared only by the checks of this dash, so a target hit on one tick is
        // skipped on later ticks; each new dash starts with an empty set.
        Set<UUID> hitEntities = new HashSet<>();
        
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                
                // Check for entities near the player during the dash
                for (Entity entity : player.getNearbyEntities(3, 3, 3)) {
                    // Any living entity counts, so mobs are hit too; only players go through the
                    // trust check below.
                    if (entity instanceof LivingEntity && entity != player) {
                        LivingEntity target = (LivingEntity) entity;
                        
                        // Skip trusted players
                        if (target instanceof Player && plugin.isTrusted(target.getUniqueId())) {
                            continue;
                        }
                        
                        // Hit each enemy once per dash
                        if (!hitEntities.add(target.getUniqueId())) {
                            continue;
                        }
                        
                        // Passing the player as the damage source credits the hit to them.
                        target.damage(6, player);
                        // The clone leaves the shared dashDirection intact for later ticks and for
                        // the particle task. Dashing level toward positive X gives a knockback of
                        // (1.5, 0.3, 0).
                        target.setVelocity(dashDirection.clone().multiply(1.5));
                        
                        // Dash impact effect
                        for (int i = 0; i < 15; i++) {
                            target.getWorld().spawnParticle(Particle.EXPLOSION_NORMAL, 
                                target.getLocation().add(0, 1, 0), 1, 0.3, 0.3, 0.3, 0.1);
                        }
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
                    }
                }
                
                // This gives ten checks over half a second, and an entity inside the 3-block box
                // around the player's current location on any of them can be hit.
                if (ticks >= 10) cancel(); // 0.5 seconds
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    
    private void createDashParticles(Player player, Vector direction) {
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                Location playerLoc = player.getLocation();
                
                // Create dust trail behind player
                for (int i = 0; i < 5; i++) {
                    double distance = i * 0.5;
                    // The trail uses the direction fixed at cast time, not the current look, so it
                    // stays along the launch line, with points from 0 to 2 blocks behind in
                    // half-block steps.
                    Location trailLoc = playerLoc.clone().subtract(direction.clone().multiply(distance));
                    
                    playerLoc.getWorld().spawnParticle(Particle.REDSTONE, trailLoc, 1, 0.1, 0.1, 0.1, 0,
                        new Particle.DustOptions(Color.fromRGB(139, 69, 19), 1f));
                }
                
                if (ticks >= 10) cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
