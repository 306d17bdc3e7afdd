/*
 * Starts the plugin and gives other classes access to its managers. onEnable builds the config,
 * database flag, Adventure audiences and every manager in a fixed order, registers commands and
 * event listeners, and starts the repeating tasks. onDisable shuts these down again. Other classes
 * reach the managers through the getters, so a class that calls them before onEnable finishes, or
 * after a failed start, may get null. Two UUID sets hold shared state: trusted players, whom the
 * area abilities leave out, and players whose token cooldowns an admin has switched off.
 */
package org.zennora.zennora;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.platform.bukkit.BukkitAudiences;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.zennora.zennora.commands.LifeCommand;
import org.zennora.zennora.commands.RarityCommand;
import org.zennora.zennora.commands.TokenCommand;
import org.zennora.zennora.compatibility.ProtectionManager;
import org.zennora.zennora.compatibility.VersionHandler;
import org.zennora.zennora.config.ConfigManager;
import org.zennora.zennora.crafting.TokenRecipeManager;
import org.zennora.zennora.database.DatabaseManager;
import org.zennora.zennora.gui.TokensGUI;
import org.zennora.zennora.hearts.HeartManager;
import org.zennora.zennora.life.LifeManager;
import org.zennora.zennora.listeners.AdminTokenListener;
import org.zennora.zennora.listeners.EntityTargetListener;
import org.zennora.zennora.listeners.JoinListener;
import org.zennora.zennora.listeners.LifeItemListener;
import org.zennora.zennora.listeners.PlayerDeathListener;
import org.zennora.zennora.listeners.PlayerTeleportGUIListener;
import org.zennora.zennora.listeners.RecipeViewerGUIListener;
import org.zennora.zennora.listeners.ReviveCardListener;
import org.zennora.zennora.listeners.TokenCraftingListener;
import org.zennora.zennora.listeners.TokenUseListener;
import org.zennora.zennora.listeners.TokensGUIListener;
import org.zennora.zennora.rarity.RarityManager;
import org.zennora.zennora.revive.ReviveCardManager;
import org.zennora.zennora.tokens.AdminTokenManager;
import org.zennora.zennora.tokens.TokenManager;
import org.zennora.zennora.utils.ActionBarManager;
import org.zennora.zennora.utils.ColorUtil;
import org.zennora.zennora.utils.CooldownManager;

public class XTokenSMP extends JavaPlugin {

    /**
     * Holders of these UUIDs are left out by area abilities such as Void Pulse and Hog Rush. The
     * set changes only through trustPlayer and untrustPlayer.
     */
    private final Set<UUID> trustedPlayers = new HashSet<>();
    /**
     * A UUID in this set means token cooldowns are off for that player. The cooldown command
     * toggles membership, and hasCooldownToggled reads it.
     */
    private final Set<UUID> cooldownToggled = new HashSet<>();

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private BukkitAudiences adventure;
    private TokenManager tokenManager;
    private RarityManager rarityManager;
    private CooldownManager cooldownManager;
    private ActionBarManager actionBarManager;
    private ReviveCardManager reviveCardManager;
    private LifeManager lifeManager;
    private HeartManager heartManager;
    private AdminTokenManager adminTokenManager;
    private LifeCommand lifeCommand;
    private TokenRecipeManager tokenRecipeManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder when none is there. This must come
        // before ConfigManager and DatabaseManager, since DatabaseManager reads database.enabled
        // in its own constructor.
        saveDefaultConfig();

        configManager = new ConfigManager(this);
        databaseManager = new DatabaseManager(this);
        // Adventure audiences are created once here and closed in onDisable.
        adventure = BukkitAudiences.create(this);

        new VersionHandler(this).checkVersionIssues();
        new ProtectionManager(this);

        // Tokens first: the rarity system assigns rarities to them
        tokenManager = new TokenManager(this);
        rarityManager = new RarityManager(this);
        cooldownManager = new CooldownManager(this);
        actionBarManager = new ActionBarManager(this);
        reviveCardManager = new ReviveCardManager(this);
        lifeManager = new LifeManager(this);
        heartManager = new HeartManager(this);
        adminTokenManager = new AdminTokenManager(this);
        // Starts the once-a-second check that grants and revokes op by the Admin Token. It looks
        // up the admin token and token key in TokenManager, so it must run after tokenManager is
        // built.
        adminTokenManager.start();
        lifeCommand = new LifeCommand(this);

        // With crafting recipes off, tokenRecipeManager stays null and no crafting listener is
        // registered. RecipeViewerGUI handles that null by showing a barrier.
        if (configManager.isCraftingRecipesEnabled()) {
            tokenRecipeManager = new TokenRecipeManager(this);
            getServer().getPluginManager().registerEvents(new TokenCraftingListener(this, tokenRecipeManager), this);
        }

        // Only token and rarity get their own executors. For any other command declared by this
        // plugin, Bukkit calls onCommand below.
        getCommand("token").setExecutor(new TokenCommand(this));
        getCommand("rarity").setExecutor(new RarityCommand(this));

        // Listeners are built after every manager because their constructors may read them.
        // ReviveCardListener, for example, asks for the ReviveCardManager as it is constructed.
        getServer().getPluginManager().registerEvents(new AdminTokenListener(this), this);
        getServer().getPluginManager().registerEvents(new EntityTargetListener(this), this);
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new LifeItemListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerTeleportGUIListener(this), this);
        getServer().getPluginManager().registerEvents(new RecipeViewerGUIListener(), this);
        getServer().getPluginManager().registerEvents(new ReviveCardListener(this), this);
        getServer().getPluginManager().registerEvents(new TokenUseListener(this), this);
        getServer().getPluginManager().registerEvents(new TokensGUIListener(this), this);

        // The life action bar starts only when life-system.enabled is true, which is the default
        // when the key is missing.
        if (configManager.isLifeSystemEnabled()) {
            lifeManager.startActionBarSystem();
        }

        // Max health follows the strongest token carried
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The timer first runs one second after enable and then every 20 ticks, refreshing
            // each online player's hearts through HeartManager.
            for (Player player : Bukkit.getOnlinePlayers()) {
                heartManager.updatePlayerHearts(player);
            }
        }, 20L, 20L);

        // The count comes from tokenManager, so it reflects whatever tokens that manager
        // registered during construction.
        getLogger().info("xTokenSMP enabled with " + tokenManager.getAllTokens().size() + " tokens");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after onEnable failed partway,
        // leaving later managers unset. tokenRecipeManager is also null whenever crafting recipes
        // were turned off.
        if (adminTokenManager != null) {
            // Takes op back from everyone the Admin Token check opped, so that op does not outlast
            // the plugin.
            adminTokenManager.cleanup();
        }
        if (lifeManager != null) {
            // Saves lives before shutdown, while LifeManager still holds them.
            lifeManager.saveLifeData();
        }
        if (tokenRecipeManager != null) {
            tokenRecipeManager.unregisterAllRecipes();
        }
        if (adventure != null) {
            adventure.close();
            // Set to null so that getAdventure returns null rather than a closed instance.
            adventure = null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only tokens is matched by name. Every other command that reaches this method takes the
        // cooldown path below.
        if (command.getName().equalsIgnoreCase("tokens")) {
            // The tokens GUI needs a Player to open for, so the console and command blocks only
            // get an error.
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtil.format(configManager.getPrefix() + "&cOnly players can use this command!"));
                return true;
            }
            new TokensGUI(this, (Player) sender).open();
            return true;
        }

        // /cooldown <player>
        if (!sender.hasPermission("xtokensmp.admin")) {
            sender.sendMessage(ColorUtil.format(configManager.getPrefix() +
                    "&cYou don't have permission to use this command!"));
            return true;
        }
        // Missing argument: prints usage and returns true, so Bukkit shows no usage text of its
        // own.
        if (args.length < 1) {
            sender.sendMessage(ColorUtil.format(configManager.getPrefix() + "&cUsage: /cooldown <player>"));
            return true;
        }
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(ColorUtil.format(configManager.getPrefix() +
                    "&cPlayer &6" + args[0] + " &cis not online!"));
            return true;
        }
        // remove returns true when the player was in the set, meaning cooldowns were off, and
        // removing turns them back on. Otherwise the player is added and cooldowns go off. So a
        // first /cooldown Steve disables them and a second one enables them again.
        if (cooldownToggled.remove(target.getUniqueId())) {
            sender.sendMessage(ColorUtil.format(configManager.getPrefix() +
                    "&aToken cooldowns enabled for &6" + target.getName() + "&a!"));
        } else {
            cooldownToggled.add(target.getUniqueId());
            sender.sendMessage(ColorUtil.format(configManager.getPrefix() +
                    "&aToken cooldowns disabled for &6" + target.getName() + "&a!"));
        }
        return true;
    }

    public boolean isTrusted(UUID uuid) {
        return trustedPlayers.contains(uuid);
    }

    /**
     * Because this is a Set, trusting someone twice or untrusting a UUID that was never trusted
     * changes nothing.
     */
    public void trustPlayer(UUID uuid) {
        trustedPlayers.add(uuid);
    }

    public void untrustPlayer(UUID uuid) {
        trustedPlayers.remove(uuid);
    }

    /**
     * True means an admin has switched token cooldowns off for this player.
     */
    public boolean hasCooldownToggled(UUID uuid) {
        return cooldownToggled.contains(uuid);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public BukkitAudiences getAdventure() {
        return adventure;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public RarityManager getRarityManager() {
        return rarityManager;
    }

    public CooldownManager getCooldownManager() {
        return cooldownManager;
    }

    public ActionBarManager getActionBarManager() {
        return actionBarManager;
    }

    public ReviveCardManager getReviveCardManager() {
        return reviveCardManager;
    }

    public LifeManager getLifeManager() {
        return lifeManager;
    }

    public HeartManager getHeartManager() {
        return heartManager;
    }

    public AdminTokenManager getAdminTokenManager() {
        return adminTokenManager;
    }

    public LifeCommand getLifeCommand() {
        return lifeCommand;
    }

    /**
     * Returns null when crafting recipes are disabled in config.
     */
    public TokenRecipeManager getTokenRecipeManager() {
        return tokenRecipeManager;
    }
}
