/*
 * Gives a mob token a delayed teleport to a chosen player and an instant teleport to the block in
 * view. The primary ability plays effects and opens PlayerTeleportGUI. The static
 * startTeleportCountdown takes a snapshot of the target's position, warns the target, and runs a
 * once-a-second task that counts down 15 seconds before moving the user near that snapshot.
 * Pending countdowns live in a static map keyed by the user's UUID and shared by all instances; a
 * newer countdown, cancelActiveTeleport, the user going offline, or completion each remove the
 * entry. Because shouldApplyImmediateCooldown returns false, the primary cooldown is set only when
 * the teleport runs, while the secondary sets its own cooldown only after a teleport that passes
 * its space check.
 */
package org.zennora.zennora.tokens.implementations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.gui.PlayerTeleportGUI;
import org.zennora.zennora.tokens.MobToken;
import org.zennora.zennora.utils.ColorUtil;

public class EndermanToken extends MobToken {

    // Store active teleport countdown data
    private static final Map<UUID, TeleportData> activeTeleports = new HashMap<>();
    
    public EndermanToken(XTokenSMP plugin) {
        super(plugin, "enderman", "Enderman Token", 
              "Shadow Teleport",
              "Teleports to random nearby location", 
              15, "Teleport to Look", "Teleports where you are looking", 20, 1004, 20);
    }

    @Override
    public boolean shouldApplyImmediateCooldown() {
        // Don't apply cooldown immediately - it will be applied after successful teleportation
        return false;
    }
    
    // Data structure to store teleport information
    private static class TeleportData {
        Player target;
        Location capturedLocation;
        /**
         * Cancelling this task is how cancelActiveTeleport stops a pending teleport.
         */
        BukkitRunnable countdown;
        
        TeleportData(Player target, Location capturedLocation, BukkitRunnable countdown) {
            this.target = target;
            this.capturedLocation = capturedLocation;
            this.countdown = countdown;
        }
    }

    @Override
    public void activateAbility(Player player) {
        // Cancel any existing teleport countdown
        cancelActiveTeleport(player);
        
        // Because the cancel above runs first, opening the menu again drops any countdown in
        // progress, even before a new target is chosen.
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 1.5f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRIGGER, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_EYE_LAUNCH, 0.8f, 0.6f);
        
        createShadowPortalEffects(player.getLocation());
        
        PlayerTeleportGUI gui = new PlayerTeleportGUI(plugin, player);
        gui.openGUI();
    }

    private void createShadowPortalEffects(Location location) {
        // 60 portal particles on a ring 1 to 3 blocks out and up to 3 high; every third index also
        // adds smoke (20 in all) and every fifth adds an end rod (12).
        for (int i = 0; i < 60; i++) {
            double angle = Math.random() * 2 * Math.PI;
            double radius = 1.0 + Math.random() * 2.0;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = Math.random() * 3.0;
            
            Location particleLoc = location.clone().add(x, y, z);
            
            location.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, 0, 0, 0, 0.1);
            if (i % 3 == 0) {
                location.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc, 1, 0.1, 0.1, 0.1, 0.02);
            }
            if (i % 5 == 0) {
                location.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0.2, 0.2, 0.2, 0.01);
            }
        }
    }

    /**
     * Public and static so it can be started without a token instance; it replaces any countdown
     * the user already has, which sends that one's cancel message.
     */
    public static void startTeleportCountdown(Player user, Player target, XTokenSMP plugin) {
        // Cancel any existing countdown for this player
        cancelActiveTeleport(user);
        
        // CAPTURE the target's location exactly when the teleport is initiated
        Location capturedLocation = target.getLocation().clone();
        
        // Warn the victim
        String victimWarning = plugin.getConfigManager().getMessage("shadow-teleport-victim-warning", 
            "&5&lShadow Teleport &c⚠ &e%attacker% &7is teleporting to you!")
            .replace("%attacker%", user.getName());
        // The warning text comes from config with a built-in fallback, and %attacker% is replaced
        // by the user's name.
        target.sendMessage(victimWarning);
        target.playSound(target.getLocation(), Sound.ENTITY_ENDERMAN_SCREAM, 0.8f, 1.2f);
        
        BukkitRunnable countdown = new BukkitRunnable() {
            // The timer's first run shows 15, so runs count 15 down to 1 over 15 seconds and the
            // sixteenth run, 15 seconds after the start, sees 0 and teleports.
            int secondsLeft = 15;
            
            @Override
            public void run() {
                // A user who leaves ends the countdown quietly, without the cancel message.
                if (!user.isOnline()) {
                    cancel();
                    activeTeleports.remove(user.getUniqueId());
                    return;
                }
                
                if (secondsLeft <= 0) {
                    // Execute teleport using the captured location
                    executeShadowTeleport(user, target, capturedLocation, plugin);
                    cancel();
                    // The task removes its own map entry rather than calling cancelActiveTeleport,
                    // so finishing or logging off sends no cancel message.
                    activeTeleports.remove(user.getUniqueId());
                    return;
                }
                
                // Show countdown in action bar
                String message = ColorUtil.format("&5&lShadow Teleport &7in &d" + secondsLeft + "s &7to &a" + target.getName());
                // The action bar is redrawn every second with the remaining count and the target's
                // current name.
                user.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
                
                // Play countdown sounds and particle effects
                if (secondsLeft <= 5) {
                    // In the last five seconds the pitch climbs 0.2 per second, from 0.5 at 5 left
                    // to 1.3 at 1 left.
                    user.playSound(user.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 0.5f + (5 - secondsLeft) * 0.2f);
                } else if (secondsLeft % 3 == 0) {
                    // Before that, an ambient sound plays at 15, 12, 9 and 6 seconds left.
                    user.playSound(user.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.5f, 1.0f);
                }
                
                // Create countdown particle effects around the player
                createCountdownParticles(user.getLocation(), secondsLeft);
                
                // Decremented after drawing, so the shown value equals the seconds still to go
                // before the teleport run.
                secondsLeft--;
            }
        };
        
        // Store the captured location and countdown
        activeTeleports.put(user.getUniqueId(), new TeleportData(target, capturedLocation, countdown));
        // The entry is stored before scheduling, so hasPendingTeleport already returns true when
        // this method returns.
        countdown.runTaskTimer(plugin, 0L, 20L); // Run every second
        
        user.sendMessage(ColorUtil.format("&5&lShadow Teleport &7countdown started! Teleporting to &a" + 
            target.getName() + " &7in &d15 seconds&7."));
        user.playSound(user.getLocation(), Sound.ENTITY_ENDER_EYE_LAUNCH, 1.0f, 0.8f);
    }
    
    /**
     * The ring grows as time runs out: at 15 left, 2 particles on radius 1.0; at 1 left, 30
     * particles on radius 2.4. The zero run teleports instead of calling this.
     */
    private static void createCountdownParticles(Location location, int secondsLeft) {
        // Intensity increases as countdown progresses
        int particleCount = (16 - secondsLeft) * 2;
        
        for (int i = 0; i < particleCount; i++) {
            // Angle and height follow the wall clock, so the ring turns between calls, and adding
            // i sets the particles one radian apart.
            double angle = (System.currentTimeMillis() / 200.0 + i) % (2 * Math.PI);
            double radius = 1.0 + (15 - secondsLeft) * 0.1;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = 0.5 + Math.sin(System.currentTimeMillis() / 300.0 + i) * 0.5;
            
            Location particleLoc = location.clone().add(x, y, z);
            
            location.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, 0, 0, 0, 0.02);
            // End rods join only in the last three seconds.
            if (secondsLeft <= 3) {
                location.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0.1, 0.1, 0.1, 0.01);
            }
        }
    }
    
    private static void executeShadowTeleport(Player user, Player target, Location capturedLocation, XTokenSMP plugin) {
        // Cloned before the teleport, so the departure effects and sounds stay at the old spot.
        Location userLoc = user.getLocation().clone();
        
        // Departure - intense particle effects
        createTeleportDepartureEffects(userLoc);
        user.playSound(userLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.5f, 0.8f);
        user.playSound(userLoc, Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);
        
        // Teleport to the captured location (not target's current location)
        Location teleportLoc = capturedLocation.clone().add(
            (Math.random() - 0.5) * 4.0, // -2 to +2 blocks X
            0,
            (Math.random() - 0.5) * 4.0  // -2 to +2 blocks Z
        );
        
        // Ensure safe Y position
        teleportLoc.setY(findSafeTeleportY(teleportLoc));
        // The snapshot is shifted up to 2 blocks on X and Z and its Y adjusted by
        // findSafeTeleportY, so the user lands near where the target stood at the start, wherever
        // the target is now.
        user.teleport(teleportLoc);
        
        // Arrival - intense particle effects
        createTeleportArrivalEffects(teleportLoc);
        user.playSound(teleportLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.5f, 1.2f);
        user.playSound(teleportLoc, Sound.BLOCK_PORTAL_TRIGGER, 1.0f, 0.6f);
        
        // Success message
        String attackerSuccess = plugin.getConfigManager().getMessage("shadow-teleport-attacker-success", 
            "&5&lShadow Teleport &aSuccess! &7You have teleported to &e%victim%&7.")
            .replace("%victim%", target.getName());
        user.sendMessage(attackerSuccess);
        
        // Set cooldown only after successful teleportation
        if (!plugin.hasCooldownToggled(user.getUniqueId())) {
            // Static code has no this, so the token is looked up by its id to set the primary
            // cooldown; this is skipped when hasCooldownToggled is true for the user or no token
            // has that id.
            MobToken endermanToken = plugin.getTokenManager().getToken("enderman");
            if (endermanToken != null) {
                plugin.getCooldownManager().setCooldown(user, endermanToken);
            }
        }
        
        // Give user speed and invisibility after teleport
        user.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1)); // Speed 2 for 5 seconds
        user.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0)); // Invisibility for 3 seconds
        
        // Create additional lingering effects
        createLingeringShadowEffects(user, plugin);
    }
    
    private static void createTeleportDepartureEffects(Location location) {
        // Large ring of portal particles around the departure point
        for (int i = 0; i < 50; i++) {
            // 50 points on a ring 3 to 5 blocks out and up to 3 high.
            double angle = Math.random() * 2 * Math.PI;
            double radius = 3.0 + Math.random() * 2.0;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = Math.random() * 3.0;
            
            Location particleLoc = location.clone().add(x, y, z);
            
            // The offset arguments are the point's own offset, scaled and negated; the arrival
            // effect uses the same scaling without the negation.
            double velocityX = -x * 0.1;
            double velocityY = -y * 0.05;
            double velocityZ = -z * 0.1;
            
            location.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, velocityX, velocityY, velocityZ, 0.3);
            location.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc, 1, velocityX, velocityY, velocityZ, 0.1);
        }
    }
    
    private static void createTeleportArrivalEffects(Location location) {
        // Large ring of particles appearing at destination
        for (int i = 0; i < 80; i++) {
            double angle = Math.random() * 2 * Math.PI;
            // 80 points filling a disc of radius 4; every fourth index adds smoke, 20 in all.
            double radius = Math.random() * 4.0;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            double y = Math.random() * 3.0;
            
            Location particleLoc = location.clone().add(x, y, z);
            
            double velocityX = x * 0.1;
            double velocityY = y * 0.05;
            double velocityZ = z * 0.1;
            
            location.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, velocityX, velocityY, velocityZ, 0.2);
            location.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0, 0, 0, 0.02);
            
            if (i % 4 == 0) {
                location.getWorld().spawnParticle(Particle.SMOKE_LARGE, particleLoc, 1, 0.1, 0.1, 0.1, 0.02);
            }
        }
    }
    
    private static void createLingeringShadowEffects(Player player, XTokenSMP plugin) {
        // Create lingering shadow effects around the player for a few seconds
        new BukkitRunnable() {
            int ticks = 0;
            
            @Override
            public void run() {
                // Runs every tick for 200 ticks (10 seconds) unless the player goes offline,
                // spawning around the player's current position so the particles follow them.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }
                
                ticks++;
                
                // Small lingering particles around player
                for (int i = 0; i < 3; i++) {
                    double offsetX = (Math.random() - 0.5) * 2.0;
                    double offsetY = Math.random() * 2.0;
                    double offsetZ = (Math.random() - 0.5) * 2.0;
                    
                    Location particleLoc = player.getLocation().add(offsetX, offsetY, offsetZ);
                    
                    player.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, 0, 0, 0, 0.01);
                }
                
                // Occasional ambient sounds
                if (ticks % 40 == 0) {
                    // Plays at ticks 40, 80, 120, 160 and 200, the last on the run that cancels.
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.2f, 1.2f);
                }
                
                // Stop after 10 seconds
                if (ticks >= 200) {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    
    /**
     * Tries the given height, then 1 to 10 blocks higher, then 1 to 15 lower, and returns the
     * first height that isTeleportLocationSafe accepts, so a spot above always wins over one
     * below. Example: in open air with the nearest solid block 3 below, the upward checks fail and
     * the downward loop returns y - 2, standing on that block.
     */
    private static double findSafeTeleportY(Location location) {
        double y = location.getY();
        
        // First try the original Y position
        if (isTeleportLocationSafe(location)) {
            return y;
        }
        
        // Try moving up to find a safe spot
        for (int i = 1; i <= 10; i++) {
            Location checkLoc = location.clone();
            checkLoc.setY(y + i);
            if (isTeleportLocationSafe(checkLoc)) {
                return y + i;
            }
        }
        
        // Try moving down to find ground
        for (int i = 1; i <= 15; i++) {
            Location checkLoc = location.clone();
            checkLoc.setY(y - i);
            if (isTeleportLocationSafe(checkLoc)) {
                return y - i;
            }
        }
        
        // If nothing works, keep original Y (might be in air but at least it's near the target)
        return y;
    }
    
    /**
     * A spot passes when the feet and head blocks are air and the block below is any non-air
     * block; liquids and plants count as ground too.
     */
    private static boolean isTeleportLocationSafe(Location location) {
        // Check if location is air (teleport location)
        if (!location.getBlock().getType().isAir()) return false;
        
        // Check if head space is clear
        Location headLoc = location.clone().add(0, 1, 0);
        if (!headLoc.getBlock().getType().isAir()) return false;
        
        // Check if there's solid ground below
        Location groundLoc = location.clone().add(0, -1, 0);
        if (groundLoc.getBlock().getType().isAir()) return false;
        
        return true;
    }
    
    /**
     * With nothing pending, remove returns null and the call does nothing; the message and sound
     * play only when a stored countdown is cancelled.
     */
    public static void cancelActiveTeleport(Player player) {
        TeleportData data = activeTeleports.remove(player.getUniqueId());
        if (data != null && data.countdown != null) {
            data.countdown.cancel();
            player.sendMessage(ColorUtil.format("&5&lShadow Teleport &7cancelled."));
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_HURT, 0.8f, 0.8f);
        }
    }
    
    public static boolean hasPendingTeleport(Player player) {
        // True from startTeleportCountdown until the countdown finishes, is cancelled, or finds
        // the user offline.
        return activeTeleports.containsKey(player.getUniqueId());
    }

    @Override
    public void activateSecondaryAbility(Player player) {
        // Enderman's secondary ability teleports to looking location
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.2f);
        
        teleportToLookingLocation(player);
    }

    private void teleportToLookingLocation(Player player) {
        // Only blocks are traced, up to 50 blocks away; entities in the way do not stop it.
        RayTraceResult rayTrace = player.rayTraceBlocks(50.0);
        
        Location teleportLoc;
        if (rayTrace != null && rayTrace.getHitBlock() != null) {
            // Centre of the block's top, keeping where the player looks
            teleportLoc = rayTrace.getHitBlock().getLocation().add(0.5, 1, 0.5);
            teleportLoc.setYaw(player.getLocation().getYaw());
            teleportLoc.setPitch(player.getLocation().getPitch());
        } else {
            // If no block found, teleport 20 blocks in looking direction
            Vector direction = player.getEyeLocation().getDirection();
            // With no block hit, the point 20 blocks ahead is raised to one above the highest
            // block in that column, which can put the user on top of a roof; yaw and pitch carry
            // over from getLocation.
            teleportLoc = player.getLocation().add(direction.multiply(20));
            teleportLoc.setY(teleportLoc.getWorld().getHighestBlockYAt(teleportLoc) + 1);
        }
        
        // Check if teleport location is safe
        if (teleportLoc.getBlock().getType().isAir() && 
            teleportLoc.clone().add(0, 1, 0).getBlock().getType().isAir()) {
            
            // Teleport visual effect
            Location originalLoc = player.getLocation();
            // originalLoc is read before the teleport, so these 20 particles mark the departure
            // point.
            for (int i = 0; i < 20; i++) {
                double offsetX = (Math.random() - 0.5) * 2.0;
                double offsetY = Math.random() * 2.0;
                double offsetZ = (Math.random() - 0.5) * 2.0;
                
                Location particleLoc = originalLoc.clone().add(offsetX, offsetY, offsetZ);
                
                originalLoc.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, 0.1, 0.1, 0.1, 0.1);
            }
            
            // Teleport player
            player.teleport(teleportLoc);
            // The secondary cooldown is set only after an actual teleport; a blocked destination
            // costs nothing.
            plugin.getCooldownManager().setSecondaryCooldown(player, this);
            
            // Teleport effect at destination
            for (int i = 0; i < 20; i++) {
                double offsetX = (Math.random() - 0.5) * 2.0;
                double offsetY = Math.random() * 2.0;
                double offsetZ = (Math.random() - 0.5) * 2.0;
                
                Location particleLoc = teleportLoc.clone().add(offsetX, offsetY, offsetZ);
                
                teleportLoc.getWorld().spawnParticle(Particle.PORTAL, particleLoc, 1, 0.1, 0.1, 0.1, 0.1);
            }
            
            player.playSound(teleportLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        } else {
            // Failure sends a fixed text with section-sign colour codes, not a config message.
            player.sendMessage("§cCannot teleport to that location!");
        }
    }
}
