/*
 * Unit checks of PlayerData's request throttle and history trimming, run without a server.
 */
package com.syvilin.snowplus.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerDataTest {
    @Test
    void requestsWaitForTheCooldownAndStayWithinThePerMinuteLimit() {
        PlayerData cooling = new PlayerData();
        // The arguments are the per-minute limit and then the cooldown: with limit 10 and cooldown
        // 30, only the cooldown can refuse the immediate second call.
        assertTrue(cooling.tryConsumeRequest(10, 30));
        assertFalse(cooling.tryConsumeRequest(10, 30));
        PlayerData limited = new PlayerData();
        // Cooldown 0 leaves only the limit of 2, so the third call in the same minute fails.
        assertTrue(limited.tryConsumeRequest(2, 0));
        assertTrue(limited.tryConsumeRequest(2, 0));
        assertFalse(limited.tryConsumeRequest(2, 0));
    }

    @Test
    void historyKeepsTwiceMaxHistoryOfTheLatestMessages() {
        PlayerData data = new PlayerData();
        for (int i = 1; i <= 5; i++) {
            // maxHistory 2 keeps 4 messages; after m1 to m5 the oldest, m1, is dropped, so m2
            // comes first.
            data.addMessage(new ChatMessage("user", "m" + i), 2);
        }
        assertEquals(4, data.getConversationSnapshot().size());
        assertEquals("m2", data.getConversationSnapshot().get(0).content());
    }
}
