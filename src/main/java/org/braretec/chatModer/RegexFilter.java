/*
 * Scores chat text for profanity using a word list read from a resource bundled with the plugin,
 * plus settings from the plugin config. The constructor reads the settings and then the list once,
 * sorting each line into either a compiled regular expression or a plain word. score then checks
 * regexes against the whole text and words against its tokens, keeping the highest match value.
 * hasProfanity compares that score with a configured threshold.
 */
package org.braretec.chatModer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public class RegexFilter {

    /**
     * Patterns are matched against the whole normalized text, not against single tokens.
     */
    private List<Pattern> regexPatterns;
    private List<String> wordList;
    private boolean strictWholeWord;
    private int minWordLength;

    public RegexFilter() {
        this.regexPatterns = new ArrayList<>();
        this.wordList = new ArrayList<>();
        loadConfig();
        loadWordList();
    }

    private void loadConfig() {
        FileConfiguration config = ChatModer.getInstance().getPluginConfig();
        // Picks exact-token matching (true) or substring matching with a length-ratio score
        // (false).
        this.strictWholeWord = config.getBoolean("moderation.regex.strict_whole_word", true);
        this.minWordLength = config.getInt("moderation.regex.min_word_length", 2);
    }

    private void loadWordList() {
        try {
            String wordlistFile = ChatModer.getInstance().getPluginConfig().getString("moderation.regex.wordlist_file", "wordlists/profanity.txt");
            // Loaded through the plugin's getResource, so the path is looked up inside the
            // plugin's own resources, not in the data folder.
            InputStream inputStream = ChatModer.getInstance().getResource(wordlistFile);
            
            if (inputStream == null) {
                ChatModer.getInstance().getLogger().warning("Could not find wordlist file: " + wordlistFile);
                return;
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                
                // Skip empty lines and comments
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                
                // Check if line is a regex pattern
                boolean looksRegex = line.startsWith("^") || line.endsWith("$") || 
                                   line.contains("\\b") || line.contains("\\s") || 
                                   line.contains("\\d") || line.contains("\\w") || 
                                   line.contains("[") || line.contains("]") || 
                                   line.contains("(") || line.contains(")") || 
                                   line.contains("|") || line.contains("+") || 
                                   line.contains("*") || line.contains("?") || 
                                   line.contains(".");
                
                if (looksRegex) {
                    try {
                        Pattern pattern = Pattern.compile(line);
                        regexPatterns.add(pattern);
                        ChatModer.getInstance().getLogger().info("Loaded regex pattern: " + line);
                    } catch (Exception e) {
                        ChatModer.getInstance().getLogger().warning("Invalid regex pattern: " + line);
                    }
                } else {
                    wordList.add(line);
                    ChatModer.getInstance().getLogger().info("Loaded word: " + line);
                }
            }
            
            reader.close();
            
        } catch (Exception e) {
            ChatModer.getInstance().getLogger().severe("Error loading wordlist: " + e.getMessage());
        }
    }

    /**
     * Calculate profanity score for normalized text
     * @param normalizedText The normalized text
     * @return Profanity score between 0.0 and 1.0
     */
    public double score(String normalizedText) {
        if (normalizedText == null || normalizedText.isEmpty()) {
            return 0.0;
        }
        
        double score = 0.0;
        String[] words = Preprocessor.tokenize(normalizedText);
        
        // Check regex patterns
        for (Pattern pattern : regexPatterns) {
            // Comparisons here and below are case-sensitive, so list entries must match the form
            // of the normalized text.
            Matcher matcher = pattern.matcher(normalizedText);
            if (matcher.find()) {
                // Any regex hit gives the top score of 1.0, so the remaining patterns are not
                // checked.
                score = Math.max(score, 1.0);
                break;
            }
        }
        
        // Check word lists
        for (String word : words) {
            // Tokens shorter than minWordLength are skipped; with the default of 2, one-character
            // tokens never score.
            if (word.length() < minWordLength) continue;
            
            for (String profanityWord : wordList) {
                if (strictWholeWord) {
                    // An exact match scores 0.8; the inner loop stops, but later tokens are still
                    // checked.
                    if (word.equals(profanityWord)) {
                        score = Math.max(score, 0.8);
                        break;
                    }
                } else {
                    // Check if word contains profanity
                    if (word.contains(profanityWord)) {
                        // The share of the token covered by the entry: "bad" inside "badword"
                        // gives 3/7 ≈ 0.43. An exact match gives 1.0, and the value can never
                        // exceed 1.0.
                        double matchScore = (double) profanityWord.length() / word.length();
                        score = Math.max(score, matchScore);
                    }
                }
            }
        }
        
        return score;
    }

    public boolean hasProfanity(String normalizedText) {
        FileConfiguration config = ChatModer.getInstance().getPluginConfig();
        // Read on every call, so config changes apply without rebuilding the filter. With the
        // default 0.65, a strict match (0.8) passes but the 0.43 substring example does not.
        double threshold = config.getDouble("thresholds.profanity", 0.65);
        return score(normalizedText) >= threshold;
    }
}
