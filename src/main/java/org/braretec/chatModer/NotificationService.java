/*
 * Formats a flag alert from a configurable template and sends it to online players who hold the
 * review permission and have not opted out through PreferencesService. The alert also goes to the
 * console with its colours stripped, and to the webhook service when one exists. All settings are
 * read once, when the service is created.
 */
package org.braretec.chatModer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class NotificationService {
    private final FileConfiguration config = ChatModer.getInstance().getPluginConfig();
    private final boolean enabled = config.getBoolean("notifications.staff.enabled", true);
    private final String permission = config.getString("notifications.staff.permission", "chatmod.review");
    private final String format = config.getString("notifications.staff.format", "§6[ChatModer] §e{player} §7flagged for §c{category} §7(§b{score}§7): §f{message}");
    private final boolean consoleNotify = config.getBoolean("notifications.staff.console", true);

    public void notifyFlag(Player offender, String rawMessage, String category, double score) {
        if (!enabled) return;
        String msg = format
                .replace("{player}", offender.getName())
                .replace("{category}", category)
                .replace("{score}", String.format("%.2f", score))
                .replace("{message}", sanitize(rawMessage));
        // For each staff player send message
        PreferencesService prefs = ChatModer.getInstance().getPreferencesService();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Without a preferences service, every player with the permission receives the alert.
            if (p.hasPermission(permission) && (prefs == null || prefs.isNotifyEnabled(p.getUniqueId()))) {
                p.sendMessage(msg);
            }
        }
        if (consoleNotify) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(msg));
        }
        // Webhook (если включен)
        WebhookService webhook = ChatModer.getInstance().getWebhookService();
        // The webhook gets the raw message, not the sanitized one used in chat.
        if (webhook != null) webhook.sendFlag(offender.getName(), category, score, rawMessage);
    }

    private String sanitize(String input) {
        if (input == null) return "";
        return input.replaceAll("@", "@\u200B"); // simple mention protection
    }
}
