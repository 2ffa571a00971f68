/*
 * Holds case-insensitive regexes, taken from inline config entries and an optional wordlist, and
 * reports whether any of them occurs in a given text. Settings and patterns are read at
 * construction and again on reload, and each load first clears the list. When disabled, no
 * patterns are loaded and matches returns false. A pattern that fails to compile is logged and
 * skipped, so one bad entry does not drop the rest.
 */
package org.braretec.chatModer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Word/phrase blocklist with regex matching against normalized text.
 */
public class StrictBlockService {
    private boolean enabled;
    /**
     * Stored only to be exposed through getCategory; it defaults to "hate".
     */
    private String category;
    /**
     * Stored only to be exposed through getAction; it defaults to "kick".
     */
    private String action;

    private final List<Pattern> patterns = new ArrayList<>();

    public StrictBlockService() {
        loadFromConfig();
    }

    private void loadFromConfig() {
        // Clearing first keeps reload from adding duplicate patterns.
        patterns.clear();
        FileConfiguration cfg = ChatModer.getInstance().getPluginConfig();
        enabled = cfg.getBoolean("moderation.strict_block.enabled", false);
        category = cfg.getString("moderation.strict_block.category", "hate");
        action = cfg.getString("moderation.strict_block.action", "kick");
        // Category and action are still read when the service is disabled; only pattern loading is
        // skipped.
        if (!enabled) return;

        // Inline regex patterns
        List<String> inline = cfg.getStringList("moderation.strict_block.patterns");
        for (String p : inline) {
            addPatternSafe(p);
        }
        // Optional wordlist file (one regex per line) - can be in resources or plugin data folder
        String file = cfg.getString("moderation.strict_block.wordlist_file", "");
        if (file != null && !file.isEmpty()) {
            loadFromResource(file);
        }
    }

    /**
     * A file in the plugin data folder takes precedence over a bundled resource of the same path.
     * In both sources, lines are trimmed, and blank lines and lines starting with # are skipped.
     */
    private void loadFromResource(String path) {
        try {
            // Try plugin data folder first
            java.io.File external = new java.io.File(ChatModer.getInstance().getDataFolder(), path);
            if (external.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(external))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        addPatternSafe(line);
                    }
                }
                // Returning here keeps the bundled copy from also being read once the external
                // file has been loaded.
                return;
            }
            InputStream is = ChatModer.getInstance().getResource(path);
            if (is == null) {
                ChatModer.getInstance().getLogger().warning("StrictBlock wordlist not found: " + path);
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                addPatternSafe(line);
            }
            br.close();
        } catch (Exception e) {
            ChatModer.getInstance().getLogger().warning("Failed to load StrictBlock wordlist: " + e.getMessage());
        }
    }

    /**
     * CASE_INSENSITIVE lets a pattern "badword" match "BadWord". Compile errors are caught so that
     * loading continues with the next entry.
     */
    private void addPatternSafe(String regex) {
        try {
            patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        } catch (Exception e) {
            ChatModer.getInstance().getLogger().warning("Invalid StrictBlock regex: " + regex);
        }
    }

    public boolean isEnabled() { return enabled; }
    public String getCategory() { return category; }
    public String getAction() { return action; }

    /**
     * Checks if normalized text matches any configured regex pattern.
     */
    public boolean matches(String normalizedText) {
        // find() looks anywhere in the text, so the pattern "abc" matches "xxabcxx" unless the
        // pattern itself sets word boundaries. The first match ends the scan.
        if (!enabled || normalizedText == null || normalizedText.isEmpty()) return false;
        for (Pattern p : patterns) {
            if (p.matcher(normalizedText).find()) return true;
        }
        return false;
    }

    /**
     * Rereads every setting and rebuilds the pattern list from scratch.
     */
    public void reload() {
        loadFromConfig();
    }
}
