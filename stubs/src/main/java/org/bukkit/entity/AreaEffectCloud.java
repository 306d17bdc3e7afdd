// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

import org.bukkit.Particle;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    void setRadius(float radius);
    float getRadius();
    void setDuration(int duration);
    int getDuration();
    void setParticle(Particle particle);
    Particle getParticle();
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
    void setSource(ProjectileSource source);
    ProjectileSource getSource();
}
