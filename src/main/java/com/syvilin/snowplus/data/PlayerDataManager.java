package com.syvilin.snowplus.data;

import com.syvilin.snowplus.SnowPlusPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Caches player data in memory while players are online and stores it as one YAML file per UUID.
 */
public class PlayerDataManager implements Listener {

    private final SnowPlusPlugin plugin;
    private final Map<UUID, PlayerData> playerDataMap = new ConcurrentHashMap<>();
    private final File playersDataFolder;

    public PlayerDataManager(SnowPlusPlugin plugin) {
        this.plugin = plugin;
        // Files go into a "SnowAi" folder beside this plugin's data folder, not inside it.
        File baseFolder = new File(plugin.getDataFolder().getParentFile(), "SnowAi");
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        this.playersDataFolder = new File(baseFolder, "players-data");
        if (!playersDataFolder.exists()) {
            playersDataFolder.mkdirs();
        }
    }

    public PlayerData getOrCreate(UUID uuid) {
        // Loads from disk at most once while cached; the load may write a new file on the calling
        // thread.
        return playerDataMap.computeIfAbsent(uuid, this::loadPlayerData);
    }

    public boolean isAiEnabled(UUID uuid) {
        return getOrCreate(uuid).isAiEnabled();
    }

    public void setAiEnabled(UUID uuid, boolean enabled) {
        PlayerData data = getOrCreate(uuid);
        data.setAiEnabled(enabled);
        saveAsync(uuid, data);
    }

    public void addConversationMessage(UUID uuid, ChatMessage message, int maxHistory) {
        PlayerData data = getOrCreate(uuid);
        // Not persisted here; the caller saves, or the quit handler does.
        data.addMessage(message, maxHistory);
    }

    public List<ChatMessage> getConversationSnapshot(UUID uuid) {
        return getOrCreate(uuid).getConversationSnapshot();
    }

    public boolean tryConsumeAiRequest(UUID uuid, int maxRequestsPerMinute, int cooldownSeconds) {
        return getOrCreate(uuid).tryConsumeRequest(maxRequestsPerMinute, cooldownSeconds);
    }

    public void saveAsync(UUID uuid) {
        PlayerData data = playerDataMap.get(uuid);
        // Uncached players are skipped, so this never creates a file.
        if (data == null) {
            return;
        }
        saveAsync(uuid, data);
    }

    public void saveAllAsync() {
        for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
            saveAsync(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes on the calling thread, blocking until every file is saved.
     */
    public void saveAllNow() {
        for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
            saveNow(entry.getKey(), entry.getValue());
        }
    }

    private void saveAsync(UUID uuid, PlayerData data) {
        // The live object is passed, so the task saves the state at run time, not at scheduling
        // time.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> saveNow(uuid, data));
    }

    private PlayerData loadPlayerData(UUID uuid) {
        File file = new File(playersDataFolder, uuid + ".yml");
        if (!file.exists()) {
            PlayerData data = new PlayerData();
            // A first-time player gets a file at once, with AI off and empty history.
            saveNow(uuid, data);
            return data;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        PlayerData data = new PlayerData();
        data.setAiEnabled(yaml.getBoolean("aiEnabled", false));

        // The limit is read on each load and clamped to 1..100, so lowering it trims stored
        // history.
        int maxHistory = parsePositiveInt(plugin.getConfig().getString("ai.maxHistory", "10"), 10, 1, 100);
        List<Map<?, ?>> history = yaml.getMapList("history");
        if (!history.isEmpty()) {
            List<ChatMessage> messages = new ArrayList<>();
            for (Map<?, ?> item : history) {
                // Entries without a role count as "user"; missing content becomes an empty string.
                String role = String.valueOf(item.containsKey("role") ? item.get("role") : "user");
                String content = String.valueOf(item.containsKey("content") ? item.get("content") : "");
                messages.add(new ChatMessage(role, content));
            }
            data.replaceHistory(messages, maxHistory);
        }
        return data;
    }

    /**
     * Synchronized on the manager, so async saves and the quit save never write at the same time.
     */
    private synchronized void saveNow(UUID uuid, PlayerData data) {
        File file = new File(playersDataFolder, uuid + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();

        yaml.set("aiEnabled", data.isAiEnabled());

        List<Map<String, String>> history = new ArrayList<>();
        for (ChatMessage msg : data.getConversationSnapshot()) {
            Map<String, String> line = new HashMap<>();
            line.put("role", msg.role());
            line.put("content", msg.content());
            history.add(line);
        }
        yaml.set("history", history);

        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save player data for " + uuid + ": " + ex.getMessage());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        getOrCreate(player.getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        PlayerData data = playerDataMap.get(uuid);
        if (data != null) {
            // Saves before removing the entry, so a rejoin reloads current data from disk.
            saveNow(uuid, data);
        }
        playerDataMap.remove(uuid);
    }

    /**
     * Non-numeric input uses the fallback, then clamps: "abc" gives 10, "0" gives 1, "500" gives
     * 100.
     */
    private int parsePositiveInt(String raw, int fallback, int min, int max) {
        int value;
        try {
            value = Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            value = fallback;
        }
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }
}
