/*
 * Keeps moderation counters and per-category counts in memory and mirrors them to a SQLite file or
 * a MySQL database, chosen by config. init opens the connection, creates both tables, copies rows
 * from a SQLite file when a MySQL store is empty, and then loads the stored values into memory.
 * The increment methods change only memory, under the instance lock. saveAll writes every counter
 * and rewrites the category table in one transaction. loadFromDB and saveAll do nothing while no
 * connection is open, which is the case before init succeeds and after close.
 */
package org.braretec.chatModer;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Persists moderation statistics in a SQLite or MySQL database.
 */
public class StatsService {

    /**
     * Epoch second taken at construction, so getUptimeSeconds counts from when this object was
     * created, not from init.
     */
    private final long startEpochSec;

    // Aggregated counters (in-memory)
    private long processed;
    /**
     * Raised by incrementFlag, incrementAiFlag, incrementRegexFlag and incrementLanguageBlock, but
     * not by incrementStrictHit.
     */
    private long flagged;
    private long cacheHits;
    private long strictHits;
    private long aiInvocations;
    private long aiFlagged;
    private long regexFlagged;
    private long languageBlocked;

    // Per-category counters
    private final Map<String, Long> perCategory = new HashMap<>();

    // DB
    private java.sql.Connection conn;
    /**
     * Set by init from database.type; it chooses the SQL dialect in createTables, loadFromDB and
     * upsertCounter.
     */
    private boolean isMySql;

    public StatsService() {
        this.startEpochSec = Instant.now().getEpochSecond();
    }

    // Public increments
    public synchronized void incrementProcessed() { processed++; }
    public synchronized void incrementCacheHit() { cacheHits++; }
    /**
     * Counts the category but leaves flagged unchanged.
     */
    public synchronized void incrementStrictHit(String category) {
        strictHits++;
        incrementCategory(category);
    }
    /**
     * Raises flagged and the category, but no source-specific counter.
     */
    public synchronized void incrementFlag(String category) {
        flagged++;
        incrementCategory(category);
    }
    public synchronized void incrementAiInvocation() { aiInvocations++; }
    /**
     * One call moves three numbers: with category "hate", aiFlagged, perCategory["hate"] and
     * flagged each rise by 1.
     */
    public synchronized void incrementAiFlag(String category) {
        aiFlagged++;
        incrementCategory(category);
        flagged++;
    }
    public synchronized void incrementRegexFlag(String category) {
        regexFlagged++;
        incrementCategory(category);
        flagged++;
    }
    /**
     * Always files the hit under the fixed category "language".
     */
    public synchronized void incrementLanguageBlock() {
        languageBlocked++;
        incrementCategory("language");
        flagged++;
    }

    /**
     * Not synchronized itself; it relies on every caller holding the instance lock. Null and empty
     * names both map to "unknown", so incrementRegexFlag("") followed by incrementRegexFlag(null)
     * leaves "unknown" at 2.
     */
    private void incrementCategory(String category) {
        if (category == null || category.isEmpty()) category = "unknown";
        perCategory.put(category, perCategory.getOrDefault(category, 0L) + 1);
    }

    // Getters
    public synchronized long getProcessed() { return processed; }
    public synchronized long getFlagged() { return flagged; }
    public synchronized long getCacheHits() { return cacheHits; }
    public synchronized long getStrictHits() { return strictHits; }
    public synchronized long getAiInvocations() { return aiInvocations; }
    public synchronized long getAiFlagged() { return aiFlagged; }
    public synchronized long getRegexFlagged() { return regexFlagged; }
    public synchronized long getLanguageBlocked() { return languageBlocked; }
    /**
     * Whole seconds only, because both ends are epoch seconds.
     */
    public synchronized long getUptimeSeconds() { return Instant.now().getEpochSecond() - startEpochSec; }
    /**
     * Returns a read-only copy, so callers get a snapshot that later increments do not change and
     * that cannot alter the live map.
     */
    public synchronized Map<String, Long> getPerCategory() { return Collections.unmodifiableMap(new HashMap<>(perCategory)); }

    /** Initialize DB and load persisted stats. */
    public synchronized void init() {
        try {
            org.bukkit.configuration.file.FileConfiguration cfg = ChatModer.getInstance().getPluginConfig();
            // Lowercased so that "MySQL" also selects MySQL; any value other than "mysql" falls
            // through to SQLite.
            String type = cfg.getString("database.type", "sqlite").toLowerCase();
            this.isMySql = "mysql".equals(type);
            if (isMySql) {
                String host = cfg.getString("database.mysql.host", "127.0.0.1");
                int port = cfg.getInt("database.mysql.port", 3306);
                String db = cfg.getString("database.mysql.database", "chatmoder");
                String user = cfg.getString("database.mysql.user", "root");
                String pass = cfg.getString("database.mysql.password", "");
                boolean useSSL = cfg.getBoolean("database.mysql.useSSL", false);
                String url = "jdbc:mysql://" + host + ":" + port + "/" + db + "?useSSL=" + useSSL + "&allowPublicKeyRetrieval=true&serverTimezone=UTC";
                conn = java.sql.DriverManager.getConnection(url, user, pass);
            } else {
                java.io.File data = ChatModer.getInstance().getDataFolder();
                // The data folder must exist before the SQLite driver can create data.db inside
                // it.
                if (!data.exists()) data.mkdirs();
                java.io.File dbFile = new java.io.File(data, "data.db");
                String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
                conn = java.sql.DriverManager.getConnection(url);
            }
            // Tables come first because both the emptiness check and loadFromDB query them.
            createTables();
            // Migrate from SQLite when switching to MySQL and stats are empty
            if (isMySql && isEmpty()) {
                // Migration runs only when both MySQL tables hold no rows, so it never overwrites
                // data already stored there.
                String migratePath = cfg.getString("database.sqlite_migrate_file", "plugins/ChatModer/data.db");
                if (migratePath != null && !migratePath.isEmpty()) {
                    migrateFromSqlite(migratePath);
                }
            }
            // Loading runs after migration so that memory picks up any rows just copied.
            loadFromDB();
        } catch (java.sql.SQLException e) {
            // Every SQL failure is logged here and swallowed. If the connection itself could not
            // be opened, conn stays null, and saving and loading then do nothing.
            ChatModer.getInstance().getLogger().warning("StatsService init failed: " + e.getMessage());
        }
    }

    private void createTables() throws java.sql.SQLException {
        // The dialects differ: MySQL gets backquoted key and value columns, a bounded VARCHAR
        // primary key and BIGINT, while SQLite gets TEXT and INTEGER.
        String t1 = isMySql ?
                "CREATE TABLE IF NOT EXISTS stats_counters (`key` VARCHAR(64) PRIMARY KEY, `value` BIGINT NOT NULL)" :
                "CREATE TABLE IF NOT EXISTS stats_counters (key TEXT PRIMARY KEY, value INTEGER NOT NULL)";
        String t2 = isMySql ?
                "CREATE TABLE IF NOT EXISTS stats_categories (category VARCHAR(64) PRIMARY KEY, count BIGINT NOT NULL)" :
                "CREATE TABLE IF NOT EXISTS stats_categories (category TEXT PRIMARY KEY, count INTEGER NOT NULL)";
        try (java.sql.PreparedStatement ps1 = conn.prepareStatement(t1);
             java.sql.PreparedStatement ps2 = conn.prepareStatement(t2)) {
            ps1.executeUpdate();
            ps2.executeUpdate();
        }
    }

    /**
     * Only counters whose key appears in a row are overwritten; unknown keys are ignored, and any
     * counter without a row keeps its current in-memory value.
     */
    private synchronized void loadFromDB() {
        if (conn == null) return;
        // KEY is reserved in MySQL and must be quoted there
        String countersSql = isMySql ?
                "SELECT `key`, `value` FROM stats_counters" :
                "SELECT key, value FROM stats_counters";
        try (java.sql.PreparedStatement ps = conn.prepareStatement(countersSql);
             java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String k = rs.getString("key");
                long v = rs.getLong("value");
                switch (k) {
                    case "processed": processed = v; break;
                    case "flagged": flagged = v; break;
                    case "cacheHits": cacheHits = v; break;
                    case "strictHits": strictHits = v; break;
                    case "aiInvocations": aiInvocations = v; break;
                    case "aiFlagged": aiFlagged = v; break;
                    case "regexFlagged": regexFlagged = v; break;
                    case "languageBlocked": languageBlocked = v; break;
                }
            }
        } catch (java.sql.SQLException e) {
            ChatModer.getInstance().getLogger().warning("Failed loading stats counters: " + e.getMessage());
        }
        // The map is cleared before the query, so a failed category read leaves it empty rather
        // than stale. This happens even when the counter read failed.
        perCategory.clear();
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT category, count FROM stats_categories");
             java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                perCategory.put(rs.getString("category"), rs.getLong("count"));
            }
        } catch (java.sql.SQLException e) {
            ChatModer.getInstance().getLogger().warning("Failed loading stats categories: " + e.getMessage());
        }
    }

    public synchronized void saveAll() {
        if (conn == null) return;
        try {
            // Autocommit is turned off so the counter upserts and the category rewrite commit
            // together; on failure the rollback keeps the previously stored rows.
            conn.setAutoCommit(false);
            upsertCounter("processed", processed);
            upsertCounter("flagged", flagged);
            upsertCounter("cacheHits", cacheHits);
            upsertCounter("strictHits", strictHits);
            upsertCounter("aiInvocations", aiInvocations);
            upsertCounter("aiFlagged", aiFlagged);
            upsertCounter("regexFlagged", regexFlagged);
            upsertCounter("languageBlocked", languageBlocked);
            // replace categories
            try (java.sql.PreparedStatement del = conn.prepareStatement("DELETE FROM stats_categories")) {
                del.executeUpdate();
            }
            try (java.sql.PreparedStatement ins = conn.prepareStatement("INSERT INTO stats_categories(category, count) VALUES(?,?)")) {
                for (Map.Entry<String, Long> e : perCategory.entrySet()) {
                    ins.setString(1, e.getKey());
                    ins.setLong(2, e.getValue());
                    ins.addBatch();
                }
                ins.executeBatch();
            }
            conn.commit();
            conn.setAutoCommit(true);
        } catch (java.sql.SQLException e) {
            // Rollback errors are ignored so that the original failure is the one logged.
            try { conn.rollback(); } catch (Exception ignored) {}
            ChatModer.getInstance().getLogger().warning("Failed saving stats: " + e.getMessage());
        }
    }

    /**
     * Inserts the row, or replaces its value if the key already exists. Saving processed=42 twice
     * therefore leaves a single row holding 42.
     */
    private void upsertCounter(String key, long value) throws java.sql.SQLException {
        String sql = isMySql ?
                "INSERT INTO stats_counters(`key`, `value`) VALUES(?,?) ON DUPLICATE KEY UPDATE `value`=VALUES(`value`)" :
                "INSERT INTO stats_counters(key, value) VALUES(?,?) ON CONFLICT(key) DO UPDATE SET value=excluded.value";
        try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setLong(2, value);
            ps.executeUpdate();
        }
    }

    /**
     * After close, conn is null, so saveAll and loadFromDB return early, and a second close does
     * nothing.
     */
    public synchronized void close() {
        if (conn != null) {
            try { conn.close(); } catch (java.sql.SQLException ignored) {}
            conn = null;
        }
    }

    /**
     * Reports empty only when both tables have zero rows; 0 counter rows with 3 category rows
     * gives false. A failed counter count is treated as zero rows, and a failed category count is
     * treated as empty.
     */
    private boolean isEmpty() {
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM stats_counters");
             java.sql.ResultSet rs = ps.executeQuery()) {
            if (rs.next() && rs.getLong(1) > 0) return false;
        } catch (java.sql.SQLException ignored) {}
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM stats_categories");
             java.sql.ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getLong(1) == 0;
            return true;
        } catch (java.sql.SQLException ignored) { return true; }
    }

    /**
     * Reads the source with unquoted SQLite SQL. A failed read of either table leaves that map
     * empty, and the migration still continues.
     */
    private void migrateFromSqlite(String sqlitePath) {
        try (java.sql.Connection src = java.sql.DriverManager.getConnection("jdbc:sqlite:" + sqlitePath)) {
            ChatModer.getInstance().getLogger().info("Migrating stats from SQLite: " + sqlitePath + " -> MySQL");
            // Counters
            Map<String, Long> counters = new HashMap<>();
            try (java.sql.PreparedStatement ps = src.prepareStatement("SELECT key, value FROM stats_counters");
                 java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) counters.put(rs.getString("key"), rs.getLong("value"));
            } catch (java.sql.SQLException ignored) {}
            // Categories
            Map<String, Long> cats = new HashMap<>();
            try (java.sql.PreparedStatement ps = src.prepareStatement("SELECT category, count FROM stats_categories");
                 java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) cats.put(rs.getString("category"), rs.getLong("count"));
            } catch (java.sql.SQLException ignored) {}

            // All writes go to the MySQL connection in one transaction, and upsertCounter uses the
            // MySQL syntax here because isMySql is true.
            conn.setAutoCommit(false);
            // Upsert counters
            for (Map.Entry<String, Long> e : counters.entrySet()) {
                upsertCounter(e.getKey(), e.getValue());
            }
            // Replace categories
            try (java.sql.PreparedStatement del = conn.prepareStatement("DELETE FROM stats_categories")) {
                del.executeUpdate();
            }
            try (java.sql.PreparedStatement ins = conn.prepareStatement("INSERT INTO stats_categories(category, count) VALUES(?,?)")) {
                for (Map.Entry<String, Long> e : cats.entrySet()) {
                    ins.setString(1, e.getKey());
                    ins.setLong(2, e.getValue());
                    ins.addBatch();
                }
                ins.executeBatch();
            }
            conn.commit();
            conn.setAutoCommit(true);
            ChatModer.getInstance().getLogger().info("Stats migration completed.");
        } catch (java.sql.SQLException e) {
            ChatModer.getInstance().getLogger().warning("Stats migration failed: " + e.getMessage());
            // Errors from opening the source file land here as well; any rollback error is ignored
            // so the migration failure above stays the logged message.
            try { conn.rollback(); } catch (Exception ignored) {}
        }
    }
    // Reset in-memory counters (DB left as-is)
    public synchronized void reset() {
        // The next saveAll writes these zeros over the stored counters and deletes every stored
        // category row.
        this.processed = 0;
        this.flagged = 0;
        this.cacheHits = 0;
        this.strictHits = 0;
        this.aiInvocations = 0;
        this.aiFlagged = 0;
        this.regexFlagged = 0;
        this.languageBlocked = 0;
        this.perCategory.clear();
    }
}
