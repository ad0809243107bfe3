/*
 * Handles /ai for players. The on and off subcommands store the player's AI mode in
 * PlayerDataManager under their UUID and need the toggle permission, while status reads the mode
 * back and needs the status permission. Tab completion offers whichever of the three subcommands
 * match what was typed.
 */
package com.syvilin.snowplus.command;

import com.syvilin.snowplus.SnowPlusPlugin;
import com.syvilin.snowplus.data.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AiCommand implements CommandExecutor, TabCompleter {
    private final PlayerDataManager playerDataManager;

    public AiCommand(PlayerDataManager playerDataManager) {
        this.playerDataManager = playerDataManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused, since the mode is stored per player UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(SnowPlusPlugin.MSG_ONLY_PLAYERS);
            return true;
        }

        // Every path returns true, so Bukkit never adds the plugin.yml usage line; the messages
        // here report usage errors instead.
        if (args.length < 1) {
            sender.sendMessage(SnowPlusPlugin.MSG_AI_USAGE);
            return true;
        }

        // Locale.ROOT keeps case folding the same on any server locale, so ON and On also match.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "on" -> {
                if (!player.hasPermission(SnowPlusPlugin.PERM_AI_TOGGLE)) {
                    sender.sendMessage(SnowPlusPlugin.MSG_NO_PERMISSION);
                    return true;
                }
                playerDataManager.setAiEnabled(player.getUniqueId(), true);
                sender.sendMessage(SnowPlusPlugin.MSG_AI_ENABLED);
                return true;
            }
            case "off" -> {
                if (!player.hasPermission(SnowPlusPlugin.PERM_AI_TOGGLE)) {
                    sender.sendMessage(SnowPlusPlugin.MSG_NO_PERMISSION);
                    return true;
                }
                playerDataManager.setAiEnabled(player.getUniqueId(), false);
                sender.sendMessage(SnowPlusPlugin.MSG_AI_DISABLED);
                return true;
            }
            case "status" -> {
                if (!player.hasPermission(SnowPlusPlugin.PERM_AI_STATUS)) {
                    sender.sendMessage(SnowPlusPlugin.MSG_NO_PERMISSION);
                    return true;
                }
                boolean enabled = playerDataManager.isAiEnabled(player.getUniqueId());
                sender.sendMessage(enabled ? SnowPlusPlugin.MSG_AI_STATUS_ON : SnowPlusPlugin.MSG_AI_STATUS_OFF);
                return true;
            }
            default -> {
                sender.sendMessage(SnowPlusPlugin.MSG_AI_USAGE);
                return true;
            }
        }
    }

    /**
     * Only the first argument is completed, by prefix match on the lowercased input. An empty
     * argument offers all three options, "o" offers on and off, and "s" offers status; later
     * arguments get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            if ("on".startsWith(partial)) {
                options.add("on");
            }
            if ("off".startsWith(partial)) {
                options.add("off");
            }
            if ("status".startsWith(partial)) {
                options.add("status");
            }
        }
        return options;
    }
}
