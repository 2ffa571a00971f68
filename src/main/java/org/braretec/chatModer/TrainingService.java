/*
 * Collects chat lines for a training corpus in two tiers: an in-memory, per-player ring of recent
 * messages that recordMessage fills, and an append-only JSON Lines file in the training folder
 * under the plugin data folder. addSample writes one JSON object per line to that file, and
 * addLastFromPlayer and importFromFlags feed it recent messages or logged flag entries, tagged
 * with source "addlast" or "fromlog". wordFrequencies, contexts and stats each re-read the whole
 * file line by line, and exportTo copies it elsewhere. The capture switch only gates recording
 * into memory, and writes to the file go ahead regardless.
 */
package org.braretec.chatModer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Lightweight local data collection for training.
 * Stores recent player messages, appends labeled examples to a JSONL dataset,
 * and provides basic corpus stats/export helpers.
 */
public class TrainingService {

    private final File trainingDir;
    private final File datasetFile;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // Player recent messages cache (for addlast)
    private final Map<String, Deque<MessageRecord>> recentByPlayer = new ConcurrentHashMap<>();
    /**
     * Cap on each player's deque, so addlast can reach back at most 50 messages.
     */
    private final int maxRecentPerPlayer = 50;
    /**
     * The field is volatile so that a toggle from one thread is seen by chat threads calling
     * recordMessage without locking.
     */
    private volatile boolean captureEnabled = true;

    /**
     * Tokens skipped by wordFrequencies; matching is exact and case-sensitive against the tokens
     * of the normalized text.
     */
    private static final Set<String> STOPWORDS = new HashSet<>(Arrays.asList(
            "the","a","an","is","are","am","to","of","and","or","in","it","this","that","be","as","for","on","with","by","at","from",
            "you","i","me","my","we","they","he","she","him","her","them","our","your","yours"
    ));

    /**
     * Creates the data folder, the training subfolder and an empty dataset.jsonl when they are
     * missing; a failure to create the file is ignored here, and the read methods then log the
     * resulting IOException instead.
     */
    public TrainingService() {
        File data = ChatModer.getInstance().getDataFolder();
        if (!data.exists()) data.mkdirs();
        trainingDir = new File(data, "training");
        if (!trainingDir.exists()) trainingDir.mkdirs();
        datasetFile = new File(trainingDir, "dataset.jsonl");
        try { if (!datasetFile.exists()) datasetFile.createNewFile(); } catch (IOException ignored) {}
    }

    public void setCaptureEnabled(boolean enabled) { this.captureEnabled = enabled; }
    public boolean isCaptureEnabled() { return captureEnabled; }

    /**
     * Keys are lowercased with Locale.ROOT, so "Steve" and "steve" share one deque, while the
     * record keeps the name as given; a null name is stored under "unknown".
     */
    public void recordMessage(String playerName, String world, String raw, String normalized, long ts) {
        if (!captureEnabled) return;
        if (playerName == null) playerName = "unknown";
        Deque<MessageRecord> dq = recentByPlayer.computeIfAbsent(playerName.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>());
        // New records go at the tail and the trim loop removes from the head, so the deque runs
        // oldest to newest; for example, the 51st message evicts the first.
        dq.addLast(new MessageRecord(ts, playerName, world, raw, normalized));
        // Trim
        while (dq.size() > maxRecentPerPlayer) dq.removeFirst();
    }

    /**
     * Returns a reversed copy, newest first, cut to limit only when limit is positive, so 0 or
     * less returns everything. An unknown player yields an empty list through the default deque.
     * Example: with 50 stored and limit 3, the result is the three latest messages.
     */
    public List<MessageRecord> getRecentMessages(String playerName, int limit) {
        if (playerName == null) return Collections.emptyList();
        Deque<MessageRecord> dq = recentByPlayer.getOrDefault(playerName.toLowerCase(Locale.ROOT), new ArrayDeque<>());
        List<MessageRecord> list = new ArrayList<>(dq);
        Collections.reverse(list); // newest first
        if (limit > 0 && list.size() > limit) return list.subList(0, limit);
        return list;
    }

    /**
     * Writes up to count of the player's newest messages, each as its own line through addSample;
     * a count of 0 or less takes all cached messages. The count returned is lower than requested
     * when fewer messages are cached or a write fails.
     */
    public int addLastFromPlayer(String playerName, String category, int count, String addedBy) {
        List<MessageRecord> recents = getRecentMessages(playerName, count);
        int added = 0;
        for (MessageRecord mr : recents) {
            if (addSample(mr.raw, mr.normalized, category, "addlast", mr.playerName, mr.world, addedBy, mr.timestamp)) added++;
        }
        return added;
    }

    /**
     * Opens the file in append mode for every sample and writes one JSON object plus a newline,
     * the record shape that the readers parse. Null fields get defaults, and a null normalized
     * text is recomputed from raw. A timestamp of 0 or less becomes the current epoch second.
     * Returns false, after logging, only on IOException.
     */
    public boolean addSample(String raw, String normalized, String category, String source, String player, String world, String addedBy, long ts) {
        try (FileWriter fw = new FileWriter(datasetFile, true)) {
            JsonObject obj = new JsonObject();
            obj.addProperty("timestamp", ts > 0 ? ts : Instant.now().getEpochSecond());
            obj.addProperty("player", player == null ? "unknown" : player);
            obj.addProperty("world", world == null ? "unknown" : world);
            obj.addProperty("raw", raw == null ? "" : raw);
            obj.addProperty("normalized", normalized == null ? Preprocessor.normalize(raw) : normalized);
            obj.addProperty("category", category == null ? "unknown" : category);
            obj.addProperty("source", source == null ? "manual" : source);
            obj.addProperty("added_by", addedBy == null ? "console" : addedBy);
            fw.write(gson.toJson(obj));
            fw.write("\n");
            return true;
        } catch (IOException e) {
            ChatModer.getInstance().getLogger().warning("Failed to write training sample: " + e.getMessage());
            return false;
        }
    }

    /**
     * Maps the log service's field names (message, normalized_message, player_name) onto dataset
     * fields. Missing fields fall back to empty text, a fresh normalization, defaultCategory, the
     * current time, "world" and the requested player name. Returns the number of successful
     * addSample writes.
     */
    public int importFromFlags(String playerName, int limit, String defaultCategory, String addedBy) {
        List<JsonObject> entries = ChatModer.getInstance().getLogService().getRecentFlagsFor(playerName, limit);
        int added = 0;
        for (JsonObject obj : entries) {
            String raw = obj.has("message") ? obj.get("message").getAsString() : "";
            String normalized = obj.has("normalized_message") ? obj.get("normalized_message").getAsString() : Preprocessor.normalize(raw);
            String category = obj.has("category") ? obj.get("category").getAsString() : defaultCategory;
            long ts = obj.has("timestamp") ? obj.get("timestamp").getAsLong() : Instant.now().getEpochSecond();
            String world = obj.has("world") ? obj.get("world").getAsString() : "world";
            String player = obj.has("player_name") ? obj.get("player_name").getAsString() : playerName;
            if (addSample(raw, normalized, category, "fromlog", player, world, addedBy, ts)) added++;
        }
        return added;
    }

    /**
     * Counts whitespace-split tokens of the normalized text, skipping tokens shorter than two
     * characters and stopwords. The category filter compares case-insensitively, and a line with
     * no category field is still counted when a filter is set. A topN of 0 or less means 25. On a
     * read error it logs and ranks whatever was counted so far.
     */
    public Map<String, Integer> wordFrequencies(String categoryFilter, int topN) {
        Map<String, Integer> freq = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(datasetFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject obj = gson.fromJson(line, JsonObject.class);
                if (categoryFilter != null && obj.has("category") && !categoryFilter.equalsIgnoreCase(obj.get("category").getAsString())) continue;
                String normalized = obj.has("normalized") ? obj.get("normalized").getAsString() : Preprocessor.normalize(obj.get("raw").getAsString());
                for (String w : normalized.split("\\s+")) {
                    if (w.length() < 2) continue;
                    if (STOPWORDS.contains(w)) continue;
                    freq.put(w, freq.getOrDefault(w, 0) + 1);
                }
            }
        } catch (IOException e) {
            ChatModer.getInstance().getLogger().warning("Failed reading dataset: " + e.getMessage());
        }
        // Sorts by descending count. LinkedHashMap::new keeps that ranking in iteration order,
        // which a plain HashMap would lose; ties have no fixed order because the source map is a
        // HashMap.
        return freq.entrySet().stream()
                .sorted((a,b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(topN <= 0 ? 25 : topN)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x,y)->x, LinkedHashMap::new));
    }

    /**
     * Returns at most one snippet per matching dataset line, prefixed with the timestamp and the
     * player, and stops reading once limit snippets are collected; a limit of 0 or less means no
     * cap. Example: for the tokens "a b c d e" with word "c" and window 1, the snippet is "b c d".
     */
    public List<String> contexts(String word, int window, int limit) {
        if (word == null || word.isEmpty()) return Collections.emptyList();
        word = word.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(datasetFile))) {
            String line;
            while ((line = br.readLine()) != null && (limit <= 0 || out.size() < limit)) {
                if (line.trim().isEmpty()) continue;
                JsonObject obj = gson.fromJson(line, JsonObject.class);
                String normalized = obj.has("normalized") ? obj.get("normalized").getAsString() : Preprocessor.normalize(obj.get("raw").getAsString());
                String[] tokens = normalized.split("\\s+");
                for (int i = 0; i < tokens.length; i++) {
                    if (tokens[i].equalsIgnoreCase(word)) {
                        // The bounds are clamped to the token array, and end is exclusive, hence
                        // the +1.
                        int start = Math.max(0, i - window);
                        int end = Math.min(tokens.length, i + window + 1);
                        String snippet = String.join(" ", Arrays.asList(tokens).subList(start, end));
                        String player = obj.has("player") ? obj.get("player").getAsString() : "unknown";
                        long ts = obj.has("timestamp") ? obj.get("timestamp").getAsLong() : 0L;
                        out.add("["+ts+"] " + player + ": " + snippet);
                        // Only the first occurrence in a line produces a snippet.
                        break;
                    }
                }
            }
        } catch (IOException e) {
            ChatModer.getInstance().getLogger().warning("Failed reading dataset for contexts: " + e.getMessage());
        }
        return out;
    }

    /**
     * Lines without a category are counted under "unknown", and the line total is added under
     * "_total". After a read error, the partial counts and total are returned.
     */
    public Map<String, Integer> stats() {
        Map<String, Integer> counts = new HashMap<>();
        int total = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(datasetFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject obj = gson.fromJson(line, JsonObject.class);
                String cat = obj.has("category") ? obj.get("category").getAsString() : "unknown";
                counts.put(cat, counts.getOrDefault(cat, 0) + 1);
                total++;
            }
        } catch (IOException e) {
            ChatModer.getInstance().getLogger().warning("Failed reading dataset for stats: " + e.getMessage());
        }
        counts.put("_total", total);
        return counts;
    }

    /**
     * Creates missing parent folders and overwrites an existing target; a null or empty path
     * returns false without touching the disk. A relative path resolves against the process
     * working directory, not the data folder.
     */
    public boolean exportTo(String targetPath) {
        try {
            if (targetPath == null || targetPath.isEmpty()) return false;
            File out = new File(targetPath);
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.copy(datasetFile.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            ChatModer.getInstance().getLogger().warning("Failed exporting dataset: " + e.getMessage());
            return false;
        }
    }

    public File getDatasetFile() { return datasetFile; }
    public File getTrainingDir() { return trainingDir; }

    /**
     * Immutable snapshot of one cached chat message; addLastFromPlayer copies its fields straight
     * into addSample.
     */
    public static class MessageRecord {
        public final long timestamp;
        public final String playerName;
        public final String world;
        public final String raw;
        public final String normalized;
        public MessageRecord(long timestamp, String playerName, String world, String raw, String normalized) {
            this.timestamp = timestamp;
            this.playerName = playerName;
            this.world = world;
            this.raw = raw;
            this.normalized = normalized;
        }
    }
}
