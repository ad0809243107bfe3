package com.syvilin.snowplus.listener;

import com.syvilin.snowplus.SnowPlusPlugin;
import com.syvilin.snowplus.ai.AiManager;
import com.syvilin.snowplus.data.ChatMessage;
import com.syvilin.snowplus.data.PlayerDataManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatRouterListener implements Listener {

    private final SnowPlusPlugin plugin;
    private final PlayerDataManager playerDataManager;
    private final AiManager aiManager;

    public ChatRouterListener(SnowPlusPlugin plugin, PlayerDataManager playerDataManager, AiManager aiManager) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
        this.aiManager = aiManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();
        UUID uuid = sender.getUniqueId();

        if (!playerDataManager.isAiEnabled(uuid)) {
            event.getRecipients().removeIf(recipient -> playerDataManager.isAiEnabled(recipient.getUniqueId()));
            return;
        }

        event.setCancelled(true);

        if (!aiManager.isApiConfigured()) {
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    sender.sendMessage("§8[§6SnowPlus§8] §r§cAI API key is not configured. Ask an admin."));
            return;
        }

        if (!playerDataManager.tryConsumeAiRequest(uuid, aiManager.getMaxRequestsPerMinute(), aiManager.getCooldownSeconds())) {
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    sender.sendMessage("§8[§6SnowPlus§8] §r§cYou are sending too many AI requests. Please slow down."));
            return;
        }

        String userMessage = event.getMessage();
        playerDataManager.addConversationMessage(uuid, new ChatMessage("user", userMessage), aiManager.getMaxHistory());
        List<ChatMessage> snapshot = playerDataManager.getConversationSnapshot(uuid);

        plugin.getServer().getScheduler().runTask(plugin, () ->
                sender.sendMessage("§8[§6SnowPlus§8] §r§7Thinking..."));

        aiManager.requestResponse(sender.getName(), snapshot).whenComplete((responseText, throwable) -> {
            if (throwable != null) {
                plugin.getLogger().warning("AI request failed for " + sender.getName() + ": " + throwable.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (sender.isOnline()) {
                        sender.sendMessage("§8[§6SnowPlus§8] §r§cAI request failed. Try again later.");
                    }
                });
                return;
            }

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (sender.isOnline()) {
                    playerDataManager.addConversationMessage(uuid, new ChatMessage("assistant", responseText), aiManager.getMaxHistory());
                    playerDataManager.saveAsync(uuid);
                    sender.sendMessage("§8[§6SnowPlus§8] §r§b" + aiManager.getAiName() + "§7: §f" + responseText);
                }
            });
        });
    }
}
