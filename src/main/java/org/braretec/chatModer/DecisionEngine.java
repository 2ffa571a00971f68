package org.braretec.chatModer;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * DecisionEngine handles the logic for combining AI and regex scores
 * to determine if a message should be flagged.
 */
public class DecisionEngine {
    /**
     * Weight and mode are read once, when the engine is built, so only a new DecisionEngine picks
     * up later edits to them. Thresholds and punishments are read from config on every call.
     */
    private FileConfiguration config = ChatModer.getInstance().getPluginConfig();
    private double aiWeight = config.getDouble("moderation.ai.weight", 0.8);
    private String mode = config.getString("moderation.mode", "hybrid");

    /**
     * Combines regex and AI scores into a final effective score.
     * In hybrid mode takes the higher of the regex score and the weighted AI score for each category;
     * in ai-only mode the raw AI score is used.
     */
public Map<String, Double> combineScores(double regexScore, Map<String, Double> aiScores) {
    Map<String, Double> effectiveScores = new HashMap<>();

    // Profanity is a baseline category always scored by regex
    effectiveScores.put("profanity", regexScore);

    // Any mode other than hybrid or ai-only leaves only the regex profanity score.
    if (aiScores != null && !aiScores.isEmpty() &&
        ("hybrid".equals(mode) || "ai-only".equals(mode))) {
        
        for (Map.Entry<String, Double> entry : aiScores.entrySet()) {
            String category = entry.getKey();
            double aiScore = entry.getValue();

            if ("ai-only".equals(mode)) {
                effectiveScores.put(category, aiScore);
                continue;
            }

            double currentCategoryScore = effectiveScores.getOrDefault(category, 0.0);

            // Blend: take the higher of regex baseline or weighted AI score
            double effectiveScore = Math.max(currentCategoryScore, aiScore * aiWeight);

            effectiveScores.put(category, effectiveScore);
        }
    }

    return effectiveScores;
}


    /**
     * Determines if a message should be flagged based on effective scores and thresholds.
     * Applies deterministic tie-breaking: highest (score - threshold),
     * then category priority order (hate > harassment > sexual > profanity > spam).
     */
    public String shouldFlag(Map<String, Double> scores) {
        if (scores == null || scores.isEmpty()) {
            return null;
        }

        String bestCategory = null;
        double bestMargin = Double.NEGATIVE_INFINITY;
        // Every real margin exceeds negative infinity, so the first category that qualifies always
        // takes the lead.
        int bestPriority = Integer.MAX_VALUE;

        for (var entry : scores.entrySet()) {
            String category = entry.getKey();
            double score = entry.getValue();
            double threshold = getThresholdForCategory(category);
            double margin = score - threshold;
            int priority = getCategoryPriority(category);

            // A score exactly at its threshold counts (margin 0). Priority only breaks exact
            // double ties: profanity 0.65 and sexual 0.6 both give a margin of 0, and sexual wins
            // with priority 2 over 3.
            if (margin >= 0.0 && (margin > bestMargin || (margin == bestMargin && priority < bestPriority))) {
                bestMargin = margin;
                bestCategory = category;
                bestPriority = priority;
            }
        }

        // Null when no category reaches its threshold.
        return bestCategory;
    }

    /**
     * Gets the threshold for a specific category from the configuration.
     */
    private double getThresholdForCategory(String category) {
        switch (category) {
            case "profanity":
                return config.getDouble("thresholds.profanity", 0.65);
            case "harassment":
                return config.getDouble("thresholds.harassment", 0.6);
            case "hate":
                return config.getDouble("thresholds.hate", 0.7);
            case "sexual":
                return config.getDouble("thresholds.sexual", 0.6);
            case "spam":
                return config.getDouble("thresholds.spam", 0.8);
            default:
                // Categories not listed here use a fixed 0.5 that config cannot change.
                return 0.5; // Default threshold
        }
    }

    /**
     * Category priority for deterministic tie-breaking (lower is higher priority).
     */
    private int getCategoryPriority(String category) {
        switch (category) {
            case "hate": return 0;
            case "harassment": return 1;
            case "sexual": return 2;
            case "profanity": return 3;
            case "spam": return 4;
            default: return 5;
        }
    }

    /**
     * Gets the punishment action for a specific category.
     */
    public String getPunishmentForCategory(String category) {
        // Reads the key "punishments.<category>" and falls back to "warn" when it is missing.
        return config.getString("punishments." + category, "warn");
    }
}
