package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** StatsService as ChatModer starts it: counters kept across restarts in SQLite or MySQL. */
class StatsIT {

    private static String mysql(String key) {
        return System.getProperty("mysql." + key);
    }

    private static Connection mysqlConnection() throws Exception {
        String url = "jdbc:mysql://" + mysql("host") + ":" + mysql("port") + "/" + mysql("database");
        return DriverManager.getConnection(url, mysql("user"), mysql("password"));
    }

    /** Empties the MariaDB test database that scripts/test-db.sh created. */
    private static void dropMysqlTables() throws Exception {
        try (Connection db = mysqlConnection(); Statement st = db.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS stats_counters, stats_categories");
        }
    }

    private static StandIn onMysql(StandIn server) throws Exception {
        // The port is parsed so config.yml holds a number, since the configuration's getInt reads
        // only Number values and would fall back to its default for a string.
        return server.config("database.type", "mysql", "database.mysql.host", mysql("host"),
                "database.mysql.port", Integer.parseInt(mysql("port")), "database.mysql.database", mysql("database"),
                "database.mysql.user", mysql("user"), "database.mysql.password", mysql("password"));
    }

    /** Chats a flagged line and a clean one, restarts, and checks that status still counts them. */
    private static void countersSurviveRestart(StandIn server) throws Exception {
        server.start().send("join Alice", "chat Alice what the fuck");
        // The sync ping is the second processed line, and its awaited broadcast ensures both lines
        // were handled before stop.
        server.sync("Alice").stop();
        // This is checked between stop and start, because start clears the captured lines; stop
        // has already seen the final server line, which is printed after onDisable.
        server.await("[scheduler] task 1 cancelled");
        server.start().send("cmd console chatmod status");
        // After the restart, Processed is 2 (both lines), while Regex flagged and profanity are 1
        // each (the first line only).
        server.await("[console] §eProcessed: §f2");
        server.await("[console] §eRegex flagged: §f1");
        server.await("[console] §eprofanity: §f1");
    }

    @Test
    void sqliteCountersSurviveRestartAndAutosaveRuns() throws Exception {
        try (StandIn server = new StandIn("stats-sqlite").config("stats.autosave_seconds", 1)) {
            countersSurviveRestart(server);
            server.await("[scheduler] task 1 repeats every 20 ticks");
            server.send("join Bob").sync("Bob");
            // Bob's sync ping makes the third processed line. No stop follows, so a value of 3 in
            // the file within 10 seconds shows that the repeating autosave wrote it.
            long end = System.currentTimeMillis() + 10_000;
            long processed = 0;
            while (processed < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.data("data.db"));
                     ResultSet rs = db.createStatement().executeQuery("SELECT value FROM stats_counters WHERE key = 'processed'")) {
                    processed = rs.next() ? rs.getLong(1) : 0;
                }
            }
            assertTrue(processed >= 3, "autosave wrote processed=" + processed);
        }
    }

    @Test
    void mysqlCountersSurviveRestart() throws Exception {
        dropMysqlTables();
        try (StandIn server = onMysql(new StandIn("stats-mysql"))) {
            countersSurviveRestart(server);
        }
        // The count is read straight from the database after the server is closed and must be
        // exactly 2. The columns are quoted because KEY is a reserved word in MySQL.
        try (Connection db = mysqlConnection();
             ResultSet rs = db.createStatement().executeQuery("SELECT `value` FROM stats_counters WHERE `key` = 'processed'")) {
            assertTrue(rs.next() && rs.getLong(1) == 2);
        }
    }

    @Test
    void sqliteCountersMigrateIntoEmptyMysql() throws Exception {
        dropMysqlTables();
        StandIn server = new StandIn("stats-migrate");
        // The seed is written after the constructor, which wipes the scratch folder. Nothing is
        // chatted in this test, so the 7, 3 and 3 shown by status can only come from the migrated
        // seed.
        server.data("").mkdirs();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.data("data.db")); Statement st = db.createStatement()) {
            st.executeUpdate("CREATE TABLE stats_counters (key TEXT PRIMARY KEY, value INTEGER NOT NULL)");
            st.executeUpdate("CREATE TABLE stats_categories (category TEXT PRIMARY KEY, count INTEGER NOT NULL)");
            st.executeUpdate("INSERT INTO stats_counters VALUES ('processed', 7), ('flagged', 3)");
            st.executeUpdate("INSERT INTO stats_categories VALUES ('spam', 3)");
        }
        try (server) {
            onMysql(server).start().send("cmd console chatmod status");
            server.await("[INFO] [AIChatModer] Stats migration completed.");
            server.await("[console] §eProcessed: §f7");
            server.await("[console] §eFlagged: §f3");
            server.await("[console] §espam: §f3");
        }
    }
}
