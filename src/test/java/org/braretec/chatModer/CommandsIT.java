/*
 * Drives /chatmod end to end. Each test starts its own StandIn, sends it scripted joins, chats,
 * commands and tab requests, then waits for the replies the plugin prints. Where a command writes
 * files, the test reads config.yml or the training files back from the data folder. Tests share
 * nothing, and try-with-resources closes each server.
 */
package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /chatmod typed at the stand-in server, through CommandHandlers and ChatModTabCompleter. */
class CommandsIT {

    @Test
    void toggleTurnsModerationOffAndOnAndSavesIt() throws Exception {
        try (StandIn server = new StandIn("toggle").start()) {
            // The profanity sent right after the toggle is broadcast unflagged, which shows that
            // moderation is off.
            server.send("join Alice", "cmd console chatmod toggle", "chat Alice what the fuck");
            server.await("[console] §cChat moderation has been disabled.");
            server.await("[console] <Alice> what the fuck");
            // Reading config.yml from disk shows the toggle is saved, not only held in memory; the
            // default of true makes a missing key fail the check.
            assertFalse(YamlConfiguration.loadConfiguration(server.data("config.yml")).getBoolean("moderation.enabled", true));
            server.send("cmd console chatmod toggle", "chat Alice shit");
            server.await("[console] §aChat moderation has been enabled.");
            // The second toggle turns moderation back on, so the next profanity is flagged again.
            server.await("[to Alice] §cYour message was flagged for profanity.");
        }
    }

    @Test
    void statusShowsSettingsAndRuntimeStats() throws Exception {
        try (StandIn server = new StandIn("status")
                .config("moderation.strict_block.enabled", true, "moderation.strict_block.patterns", List.of("zorp")).start()) {
            // Of the four chat lines, the repeated profanity line supplies the single cache hit,
            // and 'zorp', which matches the inline strict pattern, supplies the single strict
            // block.
            server.send("join Alice", "join Bob", "chat Alice hello", "chat Alice what the fuck", "chat Alice what the fuck", "chat Alice zorp");
            server.sync("Bob").send("cmd console chatmod status");
            for (String line : List.of("§eModeration: §aEnabled", "§eMode: §bhybrid", "§eAI Classifier: §aEnabled", "§eProcessed: §f5",
                    "§eFlagged: §f2", "§eCache hits: §f1", "§eStrict blocks: §f1", "§eAI invocations: §f2", "§eRegex flagged: §f1",
                    "§6--- By Category ---", "§eprofanity: §f2", "§ehate: §f1")) {
                server.await("[console] " + line);
            }
        }
    }

    @Test
    void whitelistAddsAndRemovesWordsInConfig() throws Exception {
        try (StandIn server = new StandIn("whitelist").start()) {
            // The same word is added twice to check duplicates: the second add is refused and the
            // saved list keeps one entry.
            server.send("cmd console chatmod whitelist add gg", "cmd console chatmod whitelist add gg");
            server.await("[console] §aAdded 'gg' to whitelist.");
            server.await("[console] §cWord 'gg' is already in whitelist.");
            assertEquals(List.of("gg"), YamlConfiguration.loadConfiguration(server.data("config.yml")).getStringList("whitelist.words"));
            // Removing twice brings the reply for a word not in the list, and the saved list ends
            // with no words.
            server.send("cmd console chatmod whitelist remove gg", "cmd console chatmod whitelist remove gg");
            server.await("[console] §aRemoved 'gg' from whitelist.");
            server.await("[console] §cWord 'gg' is not in whitelist.");
            assertEquals(List.of(), YamlConfiguration.loadConfiguration(server.data("config.yml")).getStringList("whitelist.words"));
        }
    }

    @Test
    void trainBuildsAndReadsTheDatasetFromTypedLines() throws Exception {
        try (StandIn server = new StandIn("train").start()) {
            server.send("join Alice", "chat Alice nice build mate", "chat Alice what the fuck");
            // Capture is switched off before the third line, so that line must not enter the
            // dataset as a captured sample.
            server.sync("Alice").send("cmd console chatmod train capture off", "chat Alice secret words");
            server.await("[console] §eTraining capture: §cOFF");
            server.sync("Alice");
            server.send("cmd console chatmod train add Alice insult 5");
            server.await("[console] §aAdded 3 sample(s) from recent messages of Alice to category 'insult'.");
            server.send("cmd console chatmod train fromlog Alice 20");
            server.await("[console] §aImported ");
            List<String> dataset = Files.readAllLines(server.data("training/dataset.jsonl").toPath());
            // Index 1 is the second captured line, so capture keeps lines in the order they were
            // typed.
            assertEquals("what the fuck", JsonParser.parseString(dataset.get(1)).getAsJsonObject().get("raw").getAsString());
            // The fromlog import adds the flagged line again, labelled with the category it was
            // flagged for and marked with source fromlog.
            assertTrue(dataset.stream().anyMatch(l -> l.contains("\"raw\":\"what the fuck\"") && l.contains("\"category\":\"profanity\",\"source\":\"fromlog\"")));
            server.send("cmd console chatmod train words insult 2", "cmd console chatmod train contexts build 1");
            server.await("[console] §6=== Top words for §einsult §6===");
            // Only the opening colour code is given, since the words listed after it depend on the
            // dataset.
            server.await("[console] §e");
            // The contexts build line ends with the player and a captured line, after a bracketed
            // field.
            assertTrue(server.await("[console] §7[").endsWith("] Alice: nice build mate"));
            server.send("cmd console chatmod train stats", "cmd console chatmod train export out/dataset.jsonl");
            // _total must equal the number of lines in dataset.jsonl, one sample per line.
            server.await("[console] §e_total: §f" + dataset.size());
            // The insult count matches the three samples that train add reported above.
            server.await("[console] §einsult: §f3");
            server.await("[console] §aExported dataset to out/dataset.jsonl");
            // The export, resolved against the server directory, must match the dataset line for
            // line.
            assertEquals(dataset, Files.readAllLines(server.dir.toPath().resolve("out/dataset.jsonl")));
            assertFalse(dataset.stream().anyMatch(l -> l.contains("secret") && l.contains("addlast")), "captured while off");
        }
    }

    @Test
    void statsResetWarnsFirstAndClearsOnConfirm() throws Exception {
        try (StandIn server = new StandIn("reset").start()) {
            server.send("join Alice", "chat Alice what the fuck");
            server.sync("Alice").send("cmd console chatmod stats reset", "cmd console chatmod status");
            // The first reset only warns, so the status sent after it still shows the earlier
            // flag.
            server.await("[console] §cThis will clear in-memory stats. Run: §e/chatmod stats reset confirm");
            server.await("[console] §eFlagged: §f1");
            // Only the confirm form clears the counters, so the next status reads zero processed
            // and zero flagged.
            server.mark().send("cmd console chatmod stats reset confirm", "cmd console chatmod status");
            server.await("[console] §aStats have been reset.");
            server.await("[console] §eProcessed: §f0");
            server.await("[console] §eFlagged: §f0");
        }
    }

    @Test
    void modelReloadReloadsTheClassifier() throws Exception {
        try (StandIn server = new StandIn("reload").start()) {
            server.send("cmd console chatmod model reload");
            // The reload shows up twice: as the plugin's log line and as the reply to the console.
            server.await("[INFO] [AIChatModer] Reloading AI classifier service...");
            server.await("[console] §aAI model and heuristics reloaded.");
        }
    }

    @Test
    void tabCompletesSubcommandsTheirWordsAndPlayers() throws Exception {
        try (StandIn server = new StandIn("tab").start()) {
            // The answers come in request order. Prefix 's' gives three subcommands, an empty word
            // after whitelist gives both actions, and 'a' after review gives the online player
            // whose name starts with it, regardless of case. 'c' and 'ex' each give their single
            // matching word.
            server.send("join Alice", "join Bob", "tab console chatmod s", "tab console chatmod whitelist ", "tab console chatmod review a",
                    "tab console chatmod stats reset c", "tab console chatmod train ex");
            server.await("[tab] [status, strict, stats]");
            server.await("[tab] [add, remove]");
            server.await("[tab] [Alice]");
            server.await("[tab] [confirm]");
            server.await("[tab] [export]");
        }
    }

    @Test
    void missingPermissionOrArgumentAnswersAndShowsUsage() throws Exception {
        try (StandIn server = new StandIn("usage").start()) {
            server.send("join Alice", "cmd Alice chatmod status");
            // A player without the permission gets the refusal followed by the usage text; only
            // the start of the usage line is checked.
            server.await("[to Alice] §cYou don't have permission to use this command.");
            server.await("[to Alice] /chatmod <toggle|");
            server.send("cmd console chatmod review");
            // The console has the permission, so a missing player argument gives the review usage
            // and then the general usage.
            server.await("[console] §cUsage: /chatmod review <player>");
            server.await("[console] /chatmod <toggle|");
        }
    }
}
