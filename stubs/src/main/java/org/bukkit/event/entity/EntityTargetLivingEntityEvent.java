// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityTargetLivingEntityEvent extends EntityEvent implements Cancellable {
    private LivingEntity target;
    private boolean cancel;
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) { super(entity); this.target = target; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(Entity t) { target = (LivingEntity) t; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean c) { cancel = c; }
}
