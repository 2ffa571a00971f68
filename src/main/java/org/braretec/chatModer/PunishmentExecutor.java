package org.braretec.chatModer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Turns a configured action string into its effect on a player. Every effect except "block" is
 * also written to the plugin logger.
 */
public class PunishmentExecutor {

    private FileConfiguration config;

    public PunishmentExecutor() {
        this.config = ChatModer.getInstance().getPluginConfig();
    }

    /**
     * Apply punishment based on action string and category
     * @param player The player to punish
     * @param action The action string (e.g., "block", "warn", "tempmute:300s")
     * @param category The violation category
     */
    public void applyPunishment(Player player, String action, String category) {
        // A null or empty action means no punishment and returns without logging.
        if (action == null || action.isEmpty()) {
            return;
        }
        
        // The matching is case-sensitive. "warn", "kick" and "block" must match exactly, while the
        // other actions match by prefix. Any other string has no effect and is not logged.
        if (action.equals("warn")) {
            warnPlayer(player, category);
        } else if (action.startsWith("tempmute:")) {
            tempMutePlayer(player, action, category);
        } else if (action.equals("kick")) {
            kickPlayer(player, category);
        } else if (action.startsWith("tempban:")) {
            tempBanPlayer(player, action, category);
        } else if (action.equals("block")) {
            // No additional action needed for blocking
        } else if (action.startsWith("execute:")) {
            executeCommand(action, player, category);
        }
    }
    
    /**
     * Warn a player about their message
     * @param player The player to warn
     * @param category The violation category
     */
    private void warnPlayer(Player player, String category) {
        // "§c" is the legacy Minecraft colour code for red text.
        String warningMessage = "§cYour message was flagged for " + category + ". Please be respectful in chat.";
        player.sendMessage(warningMessage);
        
        ChatModer.getInstance().getLogger().info("Warned player " + player.getName() + " for " + category);
    }
    
    /**
     * Temporarily mute a player
     * @param player The player to mute
     * @param action The action string (e.g., "tempmute:300s")
     * @param category The violation category
     */
    private void tempMutePlayer(Player player, String action, String category) {
        // Extract duration from action (format: "tempmute:DURATIONunit")
        String durationStr = action.substring(action.indexOf(":") + 1);
        // The duration is everything after the first colon, e.g. "tempmute:5m" gives "5m", which
        // is 300 seconds.
        int durationSeconds = parseDuration(durationStr);
        
        String muteMessage = "§cYou have been temporarily muted for " + durationSeconds + " seconds due to " + category + ".";
        player.sendMessage(muteMessage);
        
        // Log the mute
        ChatModer.getInstance().getLogger().info("Temporarily muted player " + player.getName() + " for " + durationSeconds + " seconds due to " + category);
    }
    
    /**
     * Kick a player from the server
     * @param player The player to kick
     * @param category The violation category
     */
    private void kickPlayer(Player player, String category) {
        String kickMessage = "§cYou were kicked for violating chat rules (" + category + ").";
        player.kickPlayer(kickMessage);
        
        // Log the kick
        ChatModer.getInstance().getLogger().info("Kicked player " + player.getName() + " for " + category);
    }
    
    /**
     * Temporarily ban a player
     * @param player The player to ban
     * @param action The action string (e.g., "tempban:1h")
     * @param category The violation category
     */
    private void tempBanPlayer(Player player, String action, String category) {
        // Extract duration from action (format: "tempban:DURATIONunit")
        String durationStr = action.substring(action.indexOf(":") + 1);
        int durationSeconds = parseDuration(durationStr);
        
        String banMessage = "§cYou have been temporarily banned for " + durationSeconds + " seconds due to " + category + ".";
        player.sendMessage(banMessage);
        
        // Log the ban
        ChatModer.getInstance().getLogger().info("Temporarily banned player " + player.getName() + " for " + durationSeconds + " seconds due to " + category);
    }
    
    /**
     * Execute a command action
     * @param action The action string (e.g., "execute:warn {player}")
     * @param player The player involved
     * @param category The violation category
     */
    private void executeCommand(String action, Player player, String category) {
        // Only the first colon is cut, so colons inside the command survive: "execute:say a:b"
        // runs "say a:b".
        String command = action.substring(action.indexOf(":") + 1);
        
        // Replace placeholders
        command = command.replace("{player}", player.getName());
        // Placeholders are replaced literally, not as regex. The category is inserted into the
        // command text unchanged.
        command = command.replace("{category}", category);
        
        // Execute command as console
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        
        // Log the command execution
        ChatModer.getInstance().getLogger().info("Executed command '" + command + "' for player " + player.getName() + " due to " + category);
    }
    
    /**
     * Parse duration string into seconds
     * @param durationStr The duration string (e.g., "300s", "5m", "1h")
     * @return Duration in seconds
     */
    private int parseDuration(String durationStr) {
        Pattern pattern = Pattern.compile("(\\d+)([smhd])");
        Matcher matcher = pattern.matcher(durationStr);
        
        // matches() requires the whole string to fit, so "5M", "5 m", "5" and "1h30m" all fall
        // back to 60 seconds.
        if (matcher.matches()) {
            int amount = Integer.parseInt(matcher.group(1));
            String unit = matcher.group(2);
            
            switch (unit) {
                case "s": return amount;
                case "m": return amount * 60;
                // For example, "2h" gives 7200 seconds.
                case "h": return amount * 3600;
                case "d": return amount * 86400;
                // This default is unreachable because the pattern only admits the units s, m, h
                // and d.
                default: return 60; // Default to 1 minute
            }
        }
        
        // Default duration if parsing fails
        return 60;
    }
}
