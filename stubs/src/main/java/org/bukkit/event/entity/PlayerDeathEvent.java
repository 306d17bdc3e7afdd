// Part of a stand-in for the Bukkit/Spigot server and its API (see README).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;

/**
 * Extends EntityEvent directly, unlike Bukkit, where PlayerDeathEvent is a subclass of
 * EntityDeathEvent.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final List<org.bukkit.inventory.ItemStack> drops;
    private String deathMessage;
    private boolean keepInventory, keepLevel;
    private int droppedExp;
    public PlayerDeathEvent(Player player, List<org.bukkit.inventory.ItemStack> drops, int droppedExp, String deathMessage) { super(player); this.drops = drops; this.droppedExp = droppedExp; this.deathMessage = deathMessage; }
    @Override public Player getEntity() { return (Player) entity; }
    public List<org.bukkit.inventory.ItemStack> getDrops() { return drops; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String m) { deathMessage = m; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean k) { keepInventory = k; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean k) { keepLevel = k; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int e) { droppedExp = e; }
}
