/*
 * Holds one player's AI toggle, a size-capped chat history and recent request times for rate
 * limiting, in concurrent collections so the async chat thread and the main thread can both use
 * them; limits are passed in on each call.
 */
package com.syvilin.snowplus.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerData {

    private final CopyOnWriteArrayList<ChatMessage> conversationHistory = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedDeque<Long> requestTimestamps = new ConcurrentLinkedDeque<>();
    private volatile boolean aiEnabled;

    public boolean isAiEnabled() {
        return aiEnabled;
    }

    public void setAiEnabled(boolean enabled) {
        this.aiEnabled = enabled;
    }

    /**
     * Returns a copy so callers can send or iterate it while messages keep arriving.
     */
    public List<ChatMessage> getConversationSnapshot() {
        return new ArrayList<>(conversationHistory);
    }

    public void addMessage(ChatMessage message, int maxHistory) {
        conversationHistory.add(message);
        // The cap counts messages, two per exchange: maxHistory 10 keeps 20, and 0 or below still
        // keeps 2.
        int maxStored = Math.max(2, maxHistory * 2);
        while (conversationHistory.size() > maxStored) {
            conversationHistory.remove(0);
        }
    }

    public void replaceHistory(List<ChatMessage> messages, int maxHistory) {
        conversationHistory.clear();
        int maxStored = Math.max(2, maxHistory * 2);
        // Keeps only the newest entries; 25 messages with a cap of 20 start copying at index 5.
        int start = Math.max(0, messages.size() - maxStored);
        for (int i = start; i < messages.size(); i++) {
            conversationHistory.add(messages.get(i));
        }
    }

    public boolean tryConsumeRequest(int maxRequestsPerMinute, int cooldownSeconds) {
        long now = System.currentTimeMillis();
        long minuteAgo = now - 60_000L;

        Long latest = requestTimestamps.peekLast();
        // A cooldown of 3 means any request within 3000 ms of the last accepted one is refused.
        if (latest != null && cooldownSeconds > 0 && now - latest < cooldownSeconds * 1000L) {
            return false;
        }

        while (true) {
            Long first = requestTimestamps.peekFirst();
            // Times are appended in order, so expiry can stop at the first one inside the last
            // minute.
            if (first == null || first >= minuteAgo) {
                break;
            }
            requestTimestamps.pollFirst();
        }

        // A limit of zero or below still allows one request per minute.
        if (requestTimestamps.size() >= Math.max(1, maxRequestsPerMinute)) {
            return false;
        }

        requestTimestamps.addLast(now);
        return true;
    }
}
