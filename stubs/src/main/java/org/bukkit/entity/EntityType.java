// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), DROPPED_ITEM(Item.class), ARROW(Arrow.class), FIREBALL(Fireball.class), PRIMED_TNT(TNTPrimed.class),
    LIGHTNING(LightningStrike.class), AREA_EFFECT_CLOUD(AreaEffectCloud.class), EVOKER_FANGS(EvokerFangs.class),
    BEE(Bee.class), WOLF(Wolf.class), ZOMBIE(Zombie.class), IRON_GOLEM(IronGolem.class), PILLAGER(Pillager.class), VEX(Vex.class), VINDICATOR(Vindicator.class);
    private final Class<? extends Entity> clazz;
    EntityType(Class<? extends Entity> clazz) { this.clazz = clazz; }
    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(clazz); }
    /**
     * Only PLAYER is unspawnable here, while in Bukkit DROPPED_ITEM and LIGHTNING also report
     * false.
     */
    public boolean isSpawnable() { return this != PLAYER; }
}
