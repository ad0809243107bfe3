/*
 * Bootstraps the plugin: it makes sure the config holds every AI setting, then builds one
 * PlayerDataManager and one AiManager. It hands those same two instances to the chat listener and
 * to both command executors, so they share player state and settings. It also schedules a
 * repeating asynchronous autosave of player data, and on disable it cancels that task before a
 * final save. The public constants are the permission nodes and the colored chat messages that the
 * commands send.
 */
package com.syvilin.snowplus;

import com.syvilin.snowplus.ai.AiManager;
import com.syvilin.snowplus.command.AiCommand;
import com.syvilin.snowplus.command.SnowPlusCommand;
import com.syvilin.snowplus.data.PlayerDataManager;
import com.syvilin.snowplus.listener.ChatRouterListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class SnowPlusPlugin extends JavaPlugin {
    /**
     * Most messages below begin with this prefix; the section-sign codes set the colors, and the
     * trailing reset keeps those colors out of the message text.
     */
    public static final String PREFIX = "\u00A78[\u00A76SnowPlus\u00A78] \u00A7r";
    public static final String PERM_AI_TOGGLE = "snowplus.ai.toggle";
    public static final String PERM_AI_STATUS = "snowplus.ai.status";
    public static final String PERM_ADMIN = "snowplus.admin";
    public static final String MSG_ONLY_PLAYERS = PREFIX + "\u00A7cOnly players can use this command.";
    public static final String MSG_AI_ENABLED = PREFIX + "\u00A7aAI mode enabled.";
    public static final String MSG_AI_DISABLED = PREFIX + "\u00A7eAI mode disabled.";
    public static final String MSG_AI_STATUS_ON = PREFIX + "\u00A7aAI mode is currently: ON";
    public static final String MSG_AI_STATUS_OFF = PREFIX + "\u00A7eAI mode is currently: OFF";
    public static final String MSG_NO_PERMISSION = PREFIX + "\u00A7cYou do not have permission.";
    public static final String MSG_AI_USAGE = PREFIX + "\u00A7eUsage: /ai <on|off|status>";
    public static final String MSG_SNOWPLUS_USAGE = PREFIX + "\u00A7eUsage: /snowplus reload";
    public static final String MSG_CONFIG_RELOADED = "\u00A7aConfig reloaded.";
    public static final String MSG_RATE_LIMITED = PREFIX + "\u00A7cYou are sending too many AI requests. Please slow down.";
    public static final String MSG_AI_WAIT = PREFIX + "\u00A77Thinking...";
    public static final String MSG_AI_ERROR = PREFIX + "\u00A7cAI request failed. Try again later.";
    public static final String MSG_AI_NOT_CONFIGURED = PREFIX + "\u00A7cAI API key is not configured. Ask an admin.";

    private PlayerDataManager playerDataManager;
    private AiManager aiManager;
    /**
     * Holds each task scheduled in onEnable so that onDisable can cancel them.
     */
    private final List<BukkitTask> activeTasks = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists;
        // ensureConfigDefaults then adds any AI keys the file lacks, and both must finish before
        // reloadSettings reads the values.
        saveDefaultConfig();
        ensureConfigDefaults();

        playerDataManager = new PlayerDataManager(this);
        aiManager = new AiManager(this);
        aiManager.reloadSettings();

        getServer().getPluginManager().registerEvents(playerDataManager, this);
        getServer().getPluginManager().registerEvents(new ChatRouterListener(this, playerDataManager, aiManager), this);
        getServer().getPluginManager().registerEvents(new WatermarkListener(this), this);

        // getCommand returns null when the command is not declared in plugin.yml, so that
        // registration is skipped rather than failing the enable.
        PluginCommand aiCommand = getCommand("ai");
        if (aiCommand != null) {
            AiCommand aiExecutor = new AiCommand(playerDataManager);
            aiCommand.setExecutor(aiExecutor);
            aiCommand.setTabCompleter(aiExecutor);
        }

        PluginCommand snowplusCommand = getCommand("snowplus");
        if (snowplusCommand != null) {
            SnowPlusCommand executor = new SnowPlusCommand(this, aiManager, playerDataManager);
            snowplusCommand.setExecutor(executor);
            snowplusCommand.setTabCompleter(executor);
        }

        // Both the initial delay and the period are 20 ticks x 60 x 5 = 6000 ticks, which is five
        // minutes at the normal 20 ticks per second, so the first autosave runs five minutes after
        // enable and then every five minutes.
        BukkitTask autosaveTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this,
                () -> playerDataManager.saveAllAsync(),
                20L * 60L * 5L,
                20L * 60L * 5L
        );
        activeTasks.add(autosaveTask);
    }

    @Override
    public void onDisable() {
        // Cancelling the autosave first means no further timer run is scheduled while the final
        // save below runs.
        for (BukkitTask task : activeTasks) {
            if (task != null) {
                task.cancel();
            }
        }
        activeTasks.clear();

        // The manager is still null if onEnable stopped before creating it; otherwise the shutdown
        // save uses saveAllNow rather than the asynchronous save that the timer uses.
        if (playerDataManager != null) {
            playerDataManager.saveAllNow();
        }
    }

    /**
     * Registers a default for each AI setting, then copyDefaults(true) with saveConfig writes any
     * missing keys into config.yml and leaves values already set untouched. The numeric settings
     * are stored as strings, and AiManager parses and clamps them.
     */
    private void ensureConfigDefaults() {
        getConfig().addDefault("ai.apiKey", "");
        getConfig().addDefault("ai.endpoint", "https://api.groq.com/openai/v1/chat/completions");
        getConfig().addDefault("ai.model", "llama-3.1-8b-instant");
        getConfig().addDefault("ai.name", "SnowAI");
        getConfig().addDefault("ai.personality", "You are a helpful, friendly assistant.");
        getConfig().addDefault("ai.age", "25");
        getConfig().addDefault("ai.gender", "neutral");
        getConfig().addDefault("ai.language", "English");
        getConfig().addDefault("ai.maxHistory", "10");
        getConfig().addDefault("ai.maxRequestsPerMinute", "12");
        getConfig().addDefault("ai.cooldownSeconds", "2");

        getConfig().options().copyDefaults(true);
        saveConfig();
    }
}
