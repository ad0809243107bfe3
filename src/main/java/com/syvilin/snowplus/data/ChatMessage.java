/*
 * Immutable pair of a conversation role and its message text.
 */
package com.syvilin.snowplus.data;

public record ChatMessage(String role, String content) {
}
