/*
 * Drives the SnowPlus plug-in end to end. Each test starts a local chat-completions HTTP server
 * and may write plugins/SnowPlus/config.yml pointing at it. It then boots ConsoleServer over a
 * temporary folder, feeds it console lines, and checks the captured output and the player YAML
 * files under plugins/SnowAi/players-data. Joins, quits and commands finish before send returns,
 * but AI answers arrive from other threads, so those checks poll through await. A rewritten config
 * takes effect only after /snowplus reload, and stopAll shuts the plug-in down before the HTTP
 * server.
 */
package com.syvilin.snowplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ChatCompletionsServer;
import standin.ConsoleServer;

/** Boots the plug-in in the stand-in server, as its console does, and talks to the chat-completions stand-in. */
class SnowPlusTest {
    @TempDir
    Path folder;
    /**
     * Everything the server prints, read back as UTF-8 text by output().
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private HttpServer completions;
    /**
     * Stays null until boot runs, and a test that stops the server itself sets it back to null, so
     * stopAll does not run onDisable a second time.
     */
    private ConsoleServer server;

    @BeforeEach
    void startCompletions() throws IOException {
        // Port 0 lets the OS pick a free port; config reads the chosen one back from the server
        // address.
        completions = ChatCompletionsServer.start(0);
    }

    @AfterEach
    void stopAll() {
        if (server != null) {
            server.stop();
        }
        completions.stop(0);
    }

    /**
     * Writes config.yml first only when lines are given; with none, the plug-in finds no file,
     * which the defaults test relies on. The constructor returns only after onEnable has run,
     * because ConsoleServer waits on its main thread.
     */
    private void boot(String... configLines) throws Exception {
        if (configLines.length > 0) {
            config(configLines);
        }
        server = new ConsoleServer(folder.toFile(), getClass().getClassLoader(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    private void config(String... lines) throws IOException {
        String endpoint = "http://127.0.0.1:" + completions.getAddress().getPort() + "/openai/v1/chat/completions";
        // Each extra line is indented two spaces so it lands under ai:. For example,
        // "cooldownSeconds: '0'" becomes the key ai.cooldownSeconds, and the quotes make its value
        // a string rather than a number.
        StringBuilder yaml = new StringBuilder("ai:\n  apiKey: test\n  endpoint: " + endpoint + "\n");
        for (String line : lines) {
            yaml.append("  ").append(line).append('\n');
        }
        // Files.writeString does not create parent folders, so plugins/SnowPlus is made first;
        // calling config again later just overwrites the file.
        Files.createDirectories(folder.resolve("plugins/SnowPlus"));
        Files.writeString(folder.resolve("plugins/SnowPlus/config.yml"), yaml);
    }

    private void send(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    private String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    private Path playerFile(String name) {
        // Same name-based UUID that ConsoleServer gives an online player of that name, so the path
        // matches the file the plug-in writes.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return folder.resolve("plugins/SnowAi/players-data/" + uuid + ".yml");
    }

    private String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            // A missing file reads as empty, so await keeps polling until the plug-in has written
            // it.
            return "";
        }
    }

    private static void await(Supplier<String> source, String text) throws InterruptedException {
        // Polls up to 200 times with 50 ms pauses, about ten seconds, then asserts once more so a
        // failure shows the whole text that was searched.
        for (int i = 0; i < 200 && !source.get().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(source.get().contains(text), () -> "missing " + text + " in:\n" + source.get());
    }

    @Test
    void aiModeSwitchesSurvivesRejoinAndTabCompletes() throws Exception {
        boot();
        // Alice quits right after /ai on; the await makes sure her saved file already holds the
        // flag before she rejoins.
        send("join Alice", "Alice: /ai status", "Alice: /ai on", "quit Alice");
        await(() -> read(playerFile("Alice")), "aiEnabled: true");
        // The last tab line ends in a space, so the split gives one empty argument and all three
        // subcommands are offered; "o" narrows the list to on and off.
        send("join Alice", "Alice: /ai status", "Alice: /ai off", "tab Alice: /ai o", "tab Alice: /ai ");
        // The exact match also proves that joining, quitting and rejoining print nothing.
        assertEquals(String.join("\n", "[Alice] [SnowPlus] AI mode is currently: OFF", "[Alice] [SnowPlus] AI mode enabled.",
                "[Alice] [SnowPlus] AI mode is currently: ON", "[Alice] [SnowPlus] AI mode disabled.", "on off", "on off status", ""),
                output());
    }

    @Test
    void reloadPicksUpChangedConfigAndTabCompletes() throws Exception {
        // A cooldown of '0' lets the second question follow the first at once.
        boot("cooldownSeconds: '0'");
        send("join Alice", "Alice: /ai on", "Alice: hi");
        await(this::output, "SnowAI: You said \"hi\"");
        // The new file has no effect until the console's /snowplus reload below; after the reload,
        // replies carry the name Frosty.
        config("name: Frosty", "cooldownSeconds: '0'");
        send("/snowplus reload", "Alice: who are you", "tab Alice: /snowplus r");
        await(this::output, "Frosty: You said \"who are you\"");
        assertTrue(output().contains("[console] Config reloaded.\n") && output().contains("\nreload\n"), output());
    }

    @Test
    void aiModeChatIsAnsweredPrivatelyAndKeptInHistory() throws Exception {
        boot("cooldownSeconds: '0'");
        send("join Alice", "join Bob", "Alice: /ai on", "Alice: what is snow?");
        // The local server reports how many messages it was sent. The count rises from 2 here to 4
        // for the next question because the first exchange goes along as history.
        await(this::output, "[Alice] [SnowPlus] SnowAI: You said \"what is snow?\" (2 messages received)");
        await(() -> read(playerFile("Alice")), "content: You said \"what is snow?\"");
        // Saved history is a block-style list in which each item holds a role and a content line.
        assertTrue(read(playerFile("Alice")).contains("role: user\n  content: what is snow?"));
        send("Alice: more");
        await(this::output, "You said \"more\" (4 messages received)");
        assertTrue(output().contains("[Alice] [SnowPlus] Thinking..."));
        // No line in angle brackets means Alice's AI-mode chat was never broadcast, not even to
        // herself.
        assertFalse(output().contains("<Alice>"), output());
    }

    @Test
    void chatOutsideAiModeSkipsPlayersInAiMode() throws Exception {
        boot();
        send("join Alice", "join Bob", "join Carol", "Alice: /ai on", "Bob: hello");
        // Bob and Carol get Bob's line in join order, while Alice, being in AI mode, is left out.
        assertTrue(output().contains("[Bob] <Bob> hello\n[Carol] <Bob> hello\n"), output());
        assertFalse(output().contains("[Alice] <Bob>"), output());
    }

    @Test
    void enableWritesDefaultsAndDisableSavesEveryLoadedPlayer() throws Exception {
        boot();
        String config = read(folder.resolve("plugins/SnowPlus/config.yml"));
        // Each listed key must appear indented under ai: in the default file the plug-in wrote.
        for (String key : new String[] {"apiKey", "endpoint", "model", "name", "personality", "age", "gender", "language",
                "maxHistory", "maxRequestsPerMinute", "cooldownSeconds"}) {
            assertTrue(config.contains("\n  " + key + ": "), key);
        }
        send("join Alice", "join Bob");
        // Deleting both files after the joins shows that stopping, which runs onDisable, writes
        // every loaded player again.
        Files.delete(playerFile("Alice"));
        Files.delete(playerFile("Bob"));
        server.stop();
        // Cleared so stopAll does not stop the server twice.
        server = null;
        assertTrue(Files.exists(playerFile("Alice")) && Files.exists(playerFile("Bob")));
    }

    @Test
    void commandsAnswerUsageNoPermissionAndPlayersOnly() throws Exception {
        boot();
        send("join Bob", "Bob: /ai", "Bob: /ai maybe", "Bob: /snowplus", "Bob: /snowplus reload", "/ai on", "/snowplus maybe");
        assertEquals(String.join("\n", "[Bob] [SnowPlus] Usage: /ai <on|off|status>", "[Bob] [SnowPlus] Usage: /ai <on|off|status>",
                "[Bob] [SnowPlus] Usage: /snowplus reload", "[Bob] [SnowPlus] You do not have permission.",
                "[console] [SnowPlus] Only players can use this command.", "[console] [SnowPlus] Usage: /snowplus reload", ""), output());
    }

    @Test
    void historyReadBackFromFileIsTrimmedToTwiceMaxHistory() throws Exception {
        Files.createDirectories(playerFile("Alice").getParent());
        // Three stored messages with maxHistory 1: twice that is kept, so only the latest two,
        // "two" and "three", survive a join and quit.
        Files.writeString(playerFile("Alice"), "aiEnabled: true\nhistory:\n"
                + "- {role: user, content: one}\n- {role: assistant, content: two}\n- {role: user, content: three}\n");
        boot("maxHistory: '1'");
        send("join Alice", "quit Alice");
        String saved = read(playerFile("Alice"));
        assertTrue(saved.contains("two") && saved.contains("three") && !saved.contains("one"), saved);
    }

    @Test
    void onlyTheLastMaxHistoryMessagesAreSentWithSettingsClampedOrDefaulted() throws Exception {
        // Zero, negative and non-numeric settings: both questions must still be answered, and each
        // request carries only 2 messages, so no earlier exchange is sent along.
        boot("maxHistory: '0'", "cooldownSeconds: '-1'", "maxRequestsPerMinute: many");
        send("join Alice", "Alice: /ai on", "Alice: one");
        await(this::output, "You said \"one\" (2 messages received)");
        send("Alice: two");
        await(this::output, "You said \"two\" (2 messages received)");
    }

    @Test
    void aiErrorsAreAnsweredToThePlayer() throws Exception {
        boot();
        send("join Alice", "Alice: /ai on", "Alice: hi");
        // Booted with the default config, which has no usable API key.
        await(this::output, "[Alice] [SnowPlus] AI API key is not configured. Ask an admin.");
        // config() with no extra lines writes a key and endpoint; stopping the HTTP server then
        // makes the next request fail to connect.
        config();
        completions.stop(0);
        // Without cooldownSeconds '0', the default cooldown applies, so "hi again" right after
        // "hi" is refused as too many requests.
        send("/snowplus reload", "Alice: hi", "Alice: hi again");
        await(this::output, "[Alice] [SnowPlus] AI request failed. Try again later.");
        assertTrue(output().contains("[Alice] [SnowPlus] You are sending too many AI requests. Please slow down."));
    }
}
