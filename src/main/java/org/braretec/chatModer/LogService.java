/*
 * Records moderation decisions as flat JSON entries: each entry is built once, then appended as
 * one line to a log file and/or inserted as a row in a SQLite "flags" table, as chosen by settings
 * read once in the constructor. A player's recent entries can be read back, preferring the
 * database and falling back to parsing the log file. When database logging is on, the constructor
 * opens a single connection that stays open until close() is called. Write and read failures are
 * reported to the plugin logger and swallowed, so callers never see an exception from them.
 */
package org.braretec.chatModer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class LogService {
    private FileConfiguration config;
    private Gson gson;
    /**
     * Single shared connection; it stays null when DB logging is off, the type is not "sqlite", or
     * opening it failed.
     */
    private Connection dbConnection;
    
    /**
     * The flags and paths below are fixed at construction, so config changes only apply to a newly
     * created LogService.
     */
    private boolean saveToFile;
    private boolean saveToDB;
    private String logFilePath;
    private String dbType;
    
    public LogService() {
        this.config = ChatModer.getInstance().getPluginConfig();
        this.gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
        
        this.saveToFile = config.getBoolean("logging.save_to_file", true);
        this.saveToDB = config.getBoolean("logging.save_to_db", false);
        this.logFilePath = config.getString("logging.file", "plugins/AIChatModer/logs/flags.log");
        this.dbType = config.getString("logging.db.type", "sqlite");
        
        if (saveToDB) {
            initializeDatabase();
        }
    }
    
    public void logFlag(Player player, String rawMessage, String normalizedMessage, 
                       String language, double langConfidence, double regexScore, 
                       Map<String, Double> aiScores, String actionTaken, String category) {
        JsonObject logEntry = new JsonObject();
        logEntry.addProperty("timestamp", Instant.now().getEpochSecond());
        logEntry.addProperty("player_uuid", player.getUniqueId().toString());
        logEntry.addProperty("player_name", player.getName());
        logEntry.addProperty("world", player.getWorld().getName());
        logEntry.addProperty("message", rawMessage);
        logEntry.addProperty("normalized_message", normalizedMessage);
        logEntry.addProperty("language", language);
        logEntry.addProperty("lang_confidence", langConfidence);
        logEntry.addProperty("regex_score", regexScore);
        // Scores are stored as a JSON string nested inside the entry, not as a JSON object, e.g.
        // "{\"toxic\":0.8}"; a null map becomes "{}".
        logEntry.addProperty("ai_scores", aiScores != null ? gson.toJson(aiScores) : "{}");
        logEntry.addProperty("action_taken", actionTaken);
        logEntry.addProperty("category", category);
        
        if (saveToFile) {
            saveToFile(logEntry);
        }
        
        if (saveToDB) {
            saveToDatabase(logEntry);
        }
    }
    
    private void saveToFile(JsonObject logEntry) {
        try {
            File logFile = new File(logFilePath);
            // Creates the log directory on demand before the first append.
            logFile.getParentFile().mkdirs();
            
            // Append mode, in UTF-8 as the reader expects. Gson without pretty printing emits no
            // newlines, so each entry is exactly one line, which the reader's fast path relies on.
            try (FileWriter writer = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
                writer.write(gson.toJson(logEntry) + "\n");
            }
        } catch (IOException e) {
            // The entry is dropped; the caller is not told the write failed.
            ChatModer.getInstance().getLogger().severe("Failed to write to log file: " + e.getMessage());
        }
    }
    
    private void initializeDatabase() {
        try {
            // Only "sqlite" is handled; any other type leaves dbConnection null, so inserts are
            // skipped silently.
            if ("sqlite".equals(dbType)) {
                String dbFile = config.getString("logging.db.sqlite_file", "plugins/AIChatModer/chatmoder.db");
                File dbFileObj = new File(dbFile);
                dbFileObj.getParentFile().mkdirs();
                
                // The jdbc:sqlite URL needs a SQLite JDBC driver on the classpath; SQLite creates
                // the file if it does not exist.
                dbConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
                createTables();
            }
        } catch (SQLException e) {
            ChatModer.getInstance().getLogger().severe("Failed to initialize database: " + e.getMessage());
        }
    }
    
    private void createTables() {
        try {
            // The schema has no category column, while punished and moderator are filled in at
            // insert time.
            String createTableSQL = "CREATE TABLE IF NOT EXISTS flags (id INTEGER PRIMARY KEY AUTOINCREMENT,timestamp INTEGER,player_uuid TEXT,player_name TEXT,world TEXT,message TEXT,normalized_message TEXT,language TEXT,lang_confidence REAL,regex_score REAL,ai_scores TEXT,action_taken TEXT,punished BOOLEAN,moderator TEXT)";
            
            try (PreparedStatement stmt = dbConnection.prepareStatement(createTableSQL)) {
                stmt.execute();
            }
        } catch (SQLException e) {
            ChatModer.getInstance().getLogger().severe("Failed to create tables: " + e.getMessage());
        }
    }
    
    private void saveToDatabase(JsonObject logEntry) {
        // Covers DB logging that was disabled, unsupported or failed to open.
        if (dbConnection == null) return;
        
        String insertSQL = "INSERT INTO flags (timestamp, player_uuid, player_name, world, message, normalized_message, language, lang_confidence, regex_score, ai_scores, action_taken, punished, moderator) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = dbConnection.prepareStatement(insertSQL)) {
            // Columns are filled from the JsonObject built in logFlag, so the row matches the file
            // entry field for field.
            stmt.setLong(1, logEntry.get("timestamp").getAsLong());
            stmt.setString(2, logEntry.get("player_uuid").getAsString());
            stmt.setString(3, logEntry.get("player_name").getAsString());
            stmt.setString(4, logEntry.get("world").getAsString());
            stmt.setString(5, logEntry.get("message").getAsString());
            stmt.setString(6, logEntry.get("normalized_message").getAsString());
            stmt.setString(7, logEntry.get("language").getAsString());
            stmt.setDouble(8, logEntry.get("lang_confidence").getAsDouble());
            stmt.setDouble(9, logEntry.get("regex_score").getAsDouble());
            // The column holds the scores as bare JSON, e.g. {"toxic":0.8}.
            stmt.setString(10, logEntry.get("ai_scores").getAsString());
            stmt.setString(11, logEntry.get("action_taken").getAsString());
            // Rows whose action is "none" are written with punished=false. Every row has moderator
            // "AIChatModer".
            stmt.setBoolean(12, !"none".equals(logEntry.get("action_taken").getAsString()));
            stmt.setString(13, "AIChatModer");
            
            stmt.executeUpdate();
        } catch (SQLException e) {
            ChatModer.getInstance().getLogger().severe("Failed to save to database: " + e.getMessage());
        }
    }
    
    public void close() {
        if (dbConnection != null) {
            try {
                dbConnection.close();
            } catch (SQLException e) {
                ChatModer.getInstance().getLogger().severe("Failed to close database connection: " + e.getMessage());
            }
        }
    }

    /**
     * Возвращает последние N флагов для данного ника (по имени игрока), из логов (flags.log) или БД.
     */
    public List<JsonObject> getRecentFlagsFor(String playerName, int limit) {
        List<JsonObject> results = new ArrayList<>();
        try {
            // Сначала пытаемся читать из БД, если включена
            if (saveToDB && dbConnection != null) {
                // Matches names case-insensitively and returns the newest first; the category
                // column does not exist, so it is reported as "unknown" below.
                String sql = "SELECT timestamp, player_uuid, player_name, world, message, normalized_message, language, lang_confidence, regex_score, ai_scores, action_taken FROM flags WHERE lower(player_name) = lower(?) ORDER BY timestamp DESC LIMIT ?";
                try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
                    ps.setString(1, playerName);
                    // Clamped to at least 1, so a limit of 0 or below still asks the database for
                    // one row.
                    ps.setInt(2, Math.max(1, limit));
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("timestamp", rs.getLong("timestamp"));
                        obj.addProperty("player_uuid", rs.getString("player_uuid"));
                        obj.addProperty("player_name", rs.getString("player_name"));
                        obj.addProperty("world", rs.getString("world"));
                        obj.addProperty("message", rs.getString("message"));
                        obj.addProperty("normalized_message", rs.getString("normalized_message"));
                        obj.addProperty("language", rs.getString("language"));
                        obj.addProperty("lang_confidence", rs.getDouble("lang_confidence"));
                        obj.addProperty("regex_score", rs.getDouble("regex_score"));
                        String ai = rs.getString("ai_scores");
                        // ai_scores comes back as a JSON string, as in the file.
                        obj.addProperty("ai_scores", ai == null ? "{}" : ai);
                        obj.addProperty("action_taken", rs.getString("action_taken"));
                        obj.addProperty("category", "unknown");
                        results.add(obj);
                    }
                    // Closing ps closes rs too, also when a row read throws.
                    rs.close();
                    // An empty DB result falls through to the file, just as a DB error does.
                    if (!results.isEmpty()) return results;
                } catch (Exception dbEx) {
                    ChatModer.getInstance().getLogger().warning("DB read failed, falling back to file logs: " + dbEx.getMessage());
                }
            }

            // Fallback: читаем из файла flags.log (многострочные JSON)
            if (logFilePath == null) {
                logFilePath = config.getString("logging.file", "plugins/AIChatModer/logs/flags.log");
            }
            File logFile = new File(logFilePath);
            if (!logFile.exists()) return results;

            // Reads the whole file into memory as UTF-8, matching the charset the writer uses.
            List<String> lines = Files.readAllLines(Paths.get(logFilePath));
            List<JsonObject> objects = new ArrayList<>();

            // Парсим многострочные JSON объекты
            int i = 0;
            while (i < lines.size()) {
                // Blank lines are skipped before any parsing.
                String line = lines.get(i).trim();
                if (line.isEmpty()) { i++; continue; }
                // Попытка прочитать простой однострочный JSON
                try {
                    // Fast path: each entry written by saveToFile is one complete JSON line and
                    // parses here on its own.
                    JsonObject obj = gson.fromJson(line, JsonObject.class);
                    if (obj != null) { objects.add(obj); i++; continue; }
                } catch (Exception ignored) {}

                // Иначе ищем многострочный JSON
                StringBuilder sb = new StringBuilder();
                // Slow path for entries spread over several lines: lines are gathered until the
                // braces balance after the first '{'. For the lines "{", "\"a\":1" and "}" the
                // count goes 1, 1, 0 and the loop stops after the third line.
                int brace = 0;
                boolean started = false;
                while (i < lines.size()) {
                    String l = lines.get(i);
                    for (int c = 0; c < l.length(); c++) {
                        char ch = l.charAt(c);
                        if (ch == '{') { brace++; started = true; }
                        else if (ch == '}') { brace--; }
                    }
                    sb.append(l).append('\n');
                    i++;
                    if (started && brace <= 0) break;
                }
                try {
                    JsonObject obj = gson.fromJson(sb.toString(), JsonObject.class);
                    // Blocks that still fail to parse are dropped without a message.
                    if (obj != null) objects.add(obj);
                } catch (Exception ex) {
                    // пропускаем некорректные блоки
                }
            }

            // Фильтруем по player_name (регистр-независимо)
        for (int idx = objects.size() - 1; idx >= 0 && results.size() < limit; idx--) {
                JsonObject obj = objects.get(idx);
                if (obj == null) continue;
                // Entries without player_name cannot be matched and are skipped.
                if (!obj.has("player_name")) continue;
                String name = obj.get("player_name").getAsString();
                if (name.equalsIgnoreCase(playerName)) {
            results.add(obj);
                }
            }

            return results;
        } catch (IOException e) {
            ChatModer.getInstance().getLogger().warning("Failed to read flags log: " + e.getMessage());
            // On a read error the method returns whatever it has collected so far, which may be
            // empty.
            return results;
        }
    }
}
