/*
 * Routes chat between normal players and players in AI mode, sending AI-mode messages to the AI
 * backend instead of public chat. The handler runs on the async chat thread, so every message to a
 * player and the post-reply history update are scheduled onto the main thread with runTask. An
 * AI-mode message passes configuration and rate-limit checks, is stored as a user turn, and the
 * history snapshot is sent; the reply is stored as an assistant turn and saved.
 */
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

    /**
     * HIGHEST priority runs after other handlers, and ignoreCancelled skips chat they already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        Player sender = event.getPlayer();
        UUID uuid = sender.getUniqueId();

        if (!playerDataManager.isAiEnabled(uuid)) {
            // Normal players still chat publicly, but their messages are hidden from recipients in
            // AI mode.
            event.getRecipients().removeIf(recipient -> playerDataManager.isAiEnabled(recipient.getUniqueId()));
            return;
        }

        // Cancelling keeps the AI prompt out of public chat.
        event.setCancelled(true);

        if (!aiManager.isApiConfigured()) {
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    sender.sendMessage(SnowPlusPlugin.MSG_AI_NOT_CONFIGURED));
            return;
        }

        if (!playerDataManager.tryConsumeAiRequest(uuid, aiManager.getMaxRequestsPerMinute(), aiManager.getCooldownSeconds())) {
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    sender.sendMessage(SnowPlusPlugin.MSG_RATE_LIMITED));
            return;
        }

        String userMessage = event.getMessage();
        playerDataManager.addConversationMessage(uuid, new ChatMessage("user", userMessage), aiManager.getMaxHistory());
        // Taken after adding the user message so the request includes it.
        List<ChatMessage> snapshot = playerDataManager.getConversationSnapshot(uuid);

        plugin.getServer().getScheduler().runTask(plugin, () ->
                sender.sendMessage(SnowPlusPlugin.MSG_AI_WAIT));

        aiManager.requestResponse(sender.getName(), snapshot).whenComplete((responseText, throwable) -> {
            if (throwable != null) {
                plugin.getLogger().warning("AI request failed for " + sender.getName() + ": " + throwable.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The reply may arrive after the player has left, so offline players get
                    // nothing.
                    if (sender.isOnline()) {
                        sender.sendMessage(SnowPlusPlugin.MSG_AI_ERROR);
                    }
                });
                return;
            }

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (sender.isOnline()) {
                    // The reply is recorded only while the player is online, just before saving.
                    playerDataManager.addConversationMessage(uuid, new ChatMessage("assistant", responseText), aiManager.getMaxHistory());
                    playerDataManager.saveAsync(uuid);
                    sender.sendMessage(SnowPlusPlugin.PREFIX + "§b" + aiManager.getAiName() + "§7: §f" + responseText);
                }
            });
        });
    }
}
