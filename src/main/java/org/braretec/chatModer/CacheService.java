/*
 * Keeps recent moderation verdicts in memory, keyed by exact message text, so a repeated message
 * can reuse its verdict until the entry outlives a configured time-to-live. The enabled flag and
 * TTL are read once in the constructor from the plugin configuration, so ChatModer.getInstance()
 * must already return a plugin with its config loaded. A later config change needs a new instance.
 * Expired entries are dropped lazily on lookup and in bulk by cleanupCache.
 */
package org.braretec.chatModer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;

public class CacheService {
    /**
     * Concurrent map so callers on different threads can read and write without extra locking;
     * keys match exactly, so "Hi" and "hi" are cached separately.
     */
    private Map<String, CacheEntry> messageCache = new ConcurrentHashMap<>();
    private boolean enabled;
    private int ttlSeconds;

    public CacheService() {
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = ChatModer.getInstance().getPluginConfig();
        enabled = config.getBoolean("performance.cache.enabled", true);
        ttlSeconds = config.getInt("performance.cache.ttl_seconds", 30);
    }

    public ModerationResult getCachedResult(String message) {
        if (!enabled || message == null) return null;
        CacheEntry entry = messageCache.get(message);
        if (entry == null) return null;
        long currentTime = System.currentTimeMillis();
        // TTL becomes milliseconds with int arithmetic: 30 gives 30000, so an entry stored at 1000
        // is still served at 31000 and removed at 31001.
        if (currentTime - entry.timestamp > ttlSeconds * 1000) {
            messageCache.remove(message);
            return null;
        }

        return entry.result;
    }

    public void cacheResult(String message, ModerationResult result) {
        if (!enabled || message == null || result == null) return;
        // Caching the same text again replaces the entry and restarts its timer.
        messageCache.put(message, new CacheEntry(result, System.currentTimeMillis()));
    }

    public void cleanupCache() {
        if (!enabled) return;
        long currentTime = System.currentTimeMillis();
        // Uses the same strict greater-than test as lookup, so an entry exactly at its TTL
        // survives both.
        messageCache.entrySet().removeIf(entry -> (currentTime - entry.getValue().timestamp) > ttlSeconds * 1000);
    }

    private static class CacheEntry {
        ModerationResult result;
        long timestamp;

        CacheEntry(ModerationResult result, long timestamp) {
            this.result = result;
            this.timestamp = timestamp;
        }
    }

    /**
     * Verdict with no setters, so a cached instance can be handed to several callers.
     */
    public static class ModerationResult {
        private boolean flagged;
        private String category;
        private double score;
        private String action;

        public ModerationResult(boolean flagged, String category, double score, String action) {
            this.flagged = flagged;
            this.category = category;
            this.score = score;
            this.action = action;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public String getCategory() {
            return category;
        }

        public double getScore() {
            return score;
        }

        public String getAction() {
            return action;
        }
    }
}
