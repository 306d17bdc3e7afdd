/*
 * Runs a short action-bar spin for one player before handing over a token. The rarity manager
 * picks the result up front. A repeating scheduler task then cycles through the names of every
 * token whose id is not "admin", with clicks that rise in pitch. When the duration runs out it
 * shows and sounds the picked token and passes it to the callback. The callback gets null at once
 * when no token can be picked, and is never called if the player goes offline mid-spin.
 */
package org.zennora.zennora.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.zennora.zennora.XTokenSMP;
import org.zennora.zennora.compatibility.VersionAdapter;
import org.zennora.zennora.tokens.MobToken;

public class TokenSpinner {
    /**
     * Counted in ticks against a counter that grows by TICK_INTERVAL on each run, so 30 / 2 puts
     * the finish on the 15th run.
     */
    private static final int ANIMATION_DURATION = 30; // 1.5 seconds
    private static final int TICK_INTERVAL = 2;

    private final XTokenSMP plugin;
    private final Player player;

    public TokenSpinner(XTokenSMP plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    // Spins over the token names on the action bar, then hands the rarity pick to the callback
    public void startAnimation(Consumer<MobToken> callback) {
        MobToken selectedToken = plugin.getRarityManager().getRandomTokenByRarity();
        if (selectedToken == null) {
            callback.accept(null);
            return;
        }

        List<MobToken> tokens = new ArrayList<>();
        for (MobToken token : plugin.getTokenManager().getAllTokens()) {
            if (!"admin".equals(token.getId())) {
                tokens.add(token);
            }
        }

        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.5f);

        // The first run comes 10 ticks after the start, then one every TICK_INTERVAL ticks. With
        // these constants the first 14 runs each show a name and the 15th shows the pick, about 38
        // ticks in.
        new BukkitRunnable() {
            int ticks = 0;
            int currentTokenIndex = 0;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                ticks += TICK_INTERVAL;

                if (ticks >= ANIMATION_DURATION) {
                    cancel();
                    VersionAdapter.sendActionBar(player, ColorUtil.format("&a&lSelected: &6" +
                            selectedToken.getName() + " &7- &f" + selectedToken.getAbilityName()));
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                    callback.accept(selectedToken);
                    return;
                }

                // The first name shown is at index 1, and the index wraps back to 0 after the last
                // token.
                currentTokenIndex = (currentTokenIndex + 1) % tokens.size();
                VersionAdapter.sendActionBar(player, ColorUtil.format("&6&l» &f" +
                        tokens.get(currentTokenIndex).getName() + " &6&l«"));

                // Pitch rises as the spin goes on
                float pitch = 1.0f + (float) ticks / ANIMATION_DURATION * 0.5f;
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, pitch);
            }
        }.runTaskTimer(plugin, 10L, TICK_INTERVAL);
    }
}
