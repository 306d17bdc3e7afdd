/*
 * Ties operator status to carrying the Admin Token. A once-a-second check ops any non-op player
 * who carries one, and de-ops them once they stop, but only players it opped itself. grantedOp
 * records those players, so operators who were op beforehand never lose op through this class.
 * cleanupPlayer and cleanup revoke op from recorded players; the plugin calls cleanup on disable.
 */
package org.zennora.zennora.tokens;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;

public class AdminTokenManager {
    private final XTokenSMP plugin;
    // Players this manager made op; players who were op already are never added
    private final Set<UUID> grantedOp = new HashSet<>();

    public AdminTokenManager(XTokenSMP plugin) {
        this.plugin = plugin;
    }

    public ItemStack createAdminToken() {
        // Depends on TokenManager having a token registered under the id admin.
        return plugin.getTokenManager().getToken("admin").createTokenItem();
    }

    // Once a second: op while the Admin Token is carried, op taken back when it is not
    public void start() {
        // The first run comes after 20 ticks, and then one every 20 ticks for as long as the
        // plugin runs.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    boolean carries = carriesAdminToken(player);
                    // Only non-op carriers are opped and recorded. An existing op who carries the
                    // token is left unrecorded, so their op is never taken away here.
                    if (carries && !player.isOp()) {
                        player.setOp(true);
                        grantedOp.add(player.getUniqueId());
                    } else if (!carries && grantedOp.remove(player.getUniqueId())) {
                        player.setOp(false);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private boolean carriesAdminToken(Player player) {
        // Looks for any inventory item whose token id under TokenManager's key equals admin. The
        // first match ends the search.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.hasItemMeta() && "admin".equals(item.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getTokenManager().getTokenKey(), PersistentDataType.STRING))) {
                return true;
            }
        }
        return false;
    }

    public void cleanupPlayer(UUID uuid) {
        if (grantedOp.remove(uuid)) {
            // Goes through the OfflinePlayer so op can be revoked even after the player has left.
            Bukkit.getOfflinePlayer(uuid).setOp(false);
        }
    }

    // On disable: take back every op this manager gave
    public void cleanup() {
        // Iterates over a copy because cleanupPlayer removes from grantedOp, and removing from the
        // set while looping over it directly would throw ConcurrentModificationException.
        for (UUID uuid : new HashSet<>(grantedOp)) {
            cleanupPlayer(uuid);
        }
    }
}
