/*
 * Runs the plugin against the tiny test model, which is copied into the data folder before start,
 * with one async classifier thread and a non-UTF-8 default charset. The test follows a line
 * through classification, punishment, staff notice and the JSON flag log. It then checks that a
 * repeated clean line is served from the cache and reloads the model with and without
 * tokenizer.json. logged polls the flag log until the entry appears.
 */
package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * AiClassifierService on the tiny model that src/test/model/make_model.py wrote: it scores only
 * the token " zork", high for insult.
 */
class ModelIT {

    /** Waits for the flag log entry of a message. */
    private static JsonObject logged(StandIn server, String message) throws Exception {
        // Up to 100 tries 100 ms apart, about ten seconds in all; each try rereads the whole file
        // and matches the message exactly.
        for (int i = 0; i < 100; i++) {
            File log = server.data("logs/flags.log");
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath())) {
                    JsonObject entry = JsonParser.parseString(line).getAsJsonObject();
                    if (entry.get("message").getAsString().equals(message)) {
                        return entry;
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws, and its generic return type lets it stand as the method's return value.
        return fail("No flag log entry for " + message);
    }

    @Test
    void modelFlagsThroughTheAsyncPathCachesCleanLinesAndReloads() throws Exception {
        StandIn server = new StandIn("model");
        server.data("models").mkdirs();
        // The model files are copied before start so the classifier finds them on its first load.
        for (File file : new File("src/test/resources/model").listFiles()) {
            Files.copy(file.toPath(), server.data("models/" + file.getName()).toPath());
        }
        // One pool thread, and a JVM whose default charset is not UTF-8.
        server.config("moderation.ai.async_threads", 1);
        try (server) {
            // Chat starts only after the classifier has logged its input_ids tensor description,
            // so the first line meets a loaded model.
            server.start("-Dfile.encoding=ISO-8859-1").await("[INFO] [AIChatModer]   - input_ids: TensorInfo(javaType=INT64");
            server.send("join Alice", "join Bob", "perm Bob chatmod.review", "chat Alice you zork");
            server.await("[to Alice] §cYou have been temporarily muted for 600 seconds due to harassment.");
            // 0.76 is the model's harassment score for ' zork', shown with two decimals here and
            // stored in the log's ai_scores.
            server.await("[to Bob] §6[ChatModer] §eAlice §7flagged for §charassment §7(§b0.76§7): §fyou zork");
            JsonObject entry = logged(server, "you zork");
            assertEquals("harassment", entry.get("category").getAsString());
            // ai_scores is stored as a JSON string inside the entry, so it is parsed a second
            // time.
            JsonObject scores = JsonParser.parseString(entry.get("ai_scores").getAsString()).getAsJsonObject();
            assertEquals(0.76, scores.get("harassment").getAsDouble(), 0.001);
            server.send("chat Alice hello friend");
            assertEquals("clean", logged(server, "hello friend").get("category").getAsString());
            // Sending the same clean line again gets it answered from the cache, which gives one
            // hit.
            server.send("chat Alice hello friend").sync("Bob").send("cmd console chatmod status");
            server.await("[console] §eCache hits: §f1");
            assertFalse(server.since().stream().anyMatch(l -> l.endsWith("> you zork")), "you zork was broadcast");
            server.mark().send("cmd console chatmod model reload");
            server.await("[INFO] [AIChatModer] AI classifier initialized successfully with model: plugins/AIChatModer/models/toxicity_small.onnx");
            server.await("[console] §aAI model and heuristics reloaded.");
            // Without tokenizer.json, the reload reads vocab.json and merges.txt.
            Files.delete(server.data("models/tokenizer.json").toPath());
            // After the deletion the reload must still flag a line holding ' zork', so that
            // fallback has to yield the same token.
            server.mark().send("cmd console chatmod model reload", "chat Alice ok zork");
            server.await("[to Alice] §cYou have been temporarily muted for 600 seconds due to harassment.");
        }
    }
}
