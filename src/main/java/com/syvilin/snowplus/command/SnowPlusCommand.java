/*
 * Handles /snowplus reload for any sender with the admin permission, the console included. It
 * re-reads config.yml, pushes the new values into AiManager and queues a save of player data.
 */
package com.syvilin.snowplus.command;

import com.syvilin.snowplus.SnowPlusPlugin;
import com.syvilin.snowplus.ai.AiManager;
import com.syvilin.snowplus.data.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class SnowPlusCommand implements CommandExecutor, TabCompleter {
    private final SnowPlusPlugin plugin;
    private final AiManager aiManager;
    private final PlayerDataManager playerDataManager;

    public SnowPlusCommand(SnowPlusPlugin plugin, AiManager aiManager, PlayerDataManager playerDataManager) {
        this.plugin = plugin;
        this.aiManager = aiManager;
        this.playerDataManager = playerDataManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The argument check comes before the permission check, so a bare /snowplus shows the
        // usage message even to senders without permission.
        if (args.length < 1) {
            sender.sendMessage(SnowPlusPlugin.MSG_SNOWPLUS_USAGE);
            return true;
        }
        if (!sender.hasPermission(SnowPlusPlugin.PERM_ADMIN)) {
            sender.sendMessage(SnowPlusPlugin.MSG_NO_PERMISSION);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!"reload".equals(sub)) {
            sender.sendMessage(SnowPlusPlugin.MSG_SNOWPLUS_USAGE);
            return true;
        }

        // reloadConfig must run first so that reloadSettings reads the file's new values rather
        // than the previously loaded ones.
        plugin.reloadConfig();
        aiManager.reloadSettings();
        aiManager.clearCache();
        playerDataManager.saveAllAsync();
        sender.sendMessage(SnowPlusPlugin.MSG_CONFIG_RELOADED);
        return true;
    }

    /**
     * Suggests reload while the typed first argument is a prefix of it, and nothing otherwise.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            if ("reload".startsWith(partial)) {
                options.add("reload");
            }
        }
        return options;
    }
}
