/*
 * Sends a player's chat history to a chat-completions HTTP endpoint and returns the reply text
 * asynchronously. reloadSettings copies the ai.* config values into fields and must run before any
 * request, because apiKey starts out null. requestResponse then builds a payload from a system
 * prompt made of the persona settings plus the most recent history. It posts the payload with the
 * key as a bearer token and parses the first choice's message content. The rate and cooldown
 * limits are only stored and exposed here for callers to apply.
 */
package com.syvilin.snowplus.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvilin.snowplus.SnowPlusPlugin;
import com.syvilin.snowplus.data.ChatMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class AiManager {
    private static final String GROQ_ENDPOINT = "https://api.groq.com/openai/v1/chat/completions";

    private final SnowPlusPlugin plugin;
    private final HttpClient httpClient;
    private final Gson gson;

    /**
     * The settings are volatile because reloadSettings may run on a different thread from the code
     * that reads them, and each read then sees the latest written value.
     */
    private volatile String apiKey;
    private volatile String endpoint;
    private volatile String model;
    private volatile String aiName;
    private volatile String personality;
    private volatile String age;
    private volatile String gender;
    private volatile String language;
    private volatile int maxHistory;
    private volatile int maxRequestsPerMinute;
    private volatile int cooldownSeconds;

    public AiManager(SnowPlusPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.gson = new Gson();
    }

    public void reloadSettings() {
        // Trimming means a key made only of spaces counts as not configured.
        this.apiKey = plugin.getConfig().getString("ai.apiKey", "").trim();
        this.endpoint = plugin.getConfig().getString("ai.endpoint", GROQ_ENDPOINT);
        this.model = plugin.getConfig().getString("ai.model", "llama-3.1-8b-instant");
        this.aiName = plugin.getConfig().getString("ai.name", "SnowAI");
        this.personality = plugin.getConfig().getString("ai.personality", "You are a helpful, friendly assistant.");
        this.age = plugin.getConfig().getString("ai.age", "25");
        this.gender = plugin.getConfig().getString("ai.gender", "neutral");
        this.language = plugin.getConfig().getString("ai.language", "English");
        // History is clamped to 1..50, requests per minute to 1..120 and the cooldown to 0..30
        // seconds.
        this.maxHistory = parseInt(plugin.getConfig().getString("ai.maxHistory", "10"), 10, 1, 50);
        this.maxRequestsPerMinute = parseInt(plugin.getConfig().getString("ai.maxRequestsPerMinute", "12"), 12, 1, 120);
        this.cooldownSeconds = parseInt(plugin.getConfig().getString("ai.cooldownSeconds", "2"), 2, 0, 30);
    }

    public boolean isApiConfigured() {
        return !apiKey.isEmpty();
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public int getMaxRequestsPerMinute() {
        return maxRequestsPerMinute;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public String getAiName() {
        return aiName;
    }

    /**
     * With no key set, it returns a failed future without any HTTP call. A non-2xx status or a
     * malformed reply throws inside thenApply, so the returned future completes exceptionally and
     * callers must handle that case.
     */
    public CompletableFuture<String> requestResponse(String playerName, List<ChatMessage> fullHistory) {
        if (!isApiConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Missing API key"));
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("model", model);

        JsonArray messages = new JsonArray();
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", buildSystemPrompt());
        messages.add(system);

        // Only the last maxHistory messages are sent. With 15 messages and maxHistory 10, start is
        // 5, so entries 5 to 14 follow the system prompt; with 3 messages start is 0 and all of
        // them are sent.
        int start = Math.max(0, fullHistory.size() - maxHistory);
        for (int i = start; i < fullHistory.size(); i++) {
            ChatMessage chatMessage = fullHistory.get(i);
            JsonObject messageObject = new JsonObject();
            messageObject.addProperty("role", chatMessage.role());
            messageObject.addProperty("content", chatMessage.content());
            messages.add(messageObject);
        }

        payload.add("messages", messages);
        payload.addProperty("temperature", 0.7);
        // The player name goes in the request's user field, which gives the endpoint a per-player
        // identifier.
        payload.addProperty("user", playerName);

        // The client limits connecting to 10 seconds and this request to 30 seconds in total;
        // going over either limit fails the future.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload)))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new IllegalStateException("Groq API HTTP " + response.statusCode() + ": " + response.body());
                    }
                    return parseResponseText(response.body());
                });
    }

    public void clearCache() {
    }

    private String buildSystemPrompt() {
        return "Your name is " + aiName + ". "
                + "Personality: " + personality + ". "
                + "Age: " + age + ". "
                + "Gender: " + gender + ". "
                + "Language: " + language + ". "
                + "Keep responses concise and safe.";
    }

    /**
     * Reads choices[0].message.content and throws when the choices are missing or empty, or when
     * message or content is absent, so such a reply becomes a failed future rather than a null
     * result.
     */
    private String parseResponseText(String json) {
        JsonObject root = gson.fromJson(json, JsonObject.class);
        JsonArray choices = root.getAsJsonArray("choices");
        if (choices == null || choices.isEmpty()) {
            throw new IllegalStateException("No choices in Groq response");
        }
        JsonObject first = choices.get(0).getAsJsonObject();
        JsonObject message = first.getAsJsonObject("message");
        if (message == null) {
            throw new IllegalStateException("No message field in Groq response");
        }
        JsonElement content = message.get("content");
        if (content == null) {
            throw new IllegalStateException("No content in Groq response");
        }
        return content.getAsString();
    }

    /**
     * Parses the value and clamps it to min..max. With a range of 1..120, "200" gives 120, "abc"
     * gives the fallback 12, and "0" gives 1; a null raw also throws NumberFormatException and
     * takes the fallback.
     */
    private int parseInt(String raw, int fallback, int min, int max) {
        int value;
        try {
            value = Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            value = fallback;
        }
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }
}
