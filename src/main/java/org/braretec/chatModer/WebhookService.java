/*
 * Posts a one-line notice about a flagged chat message to a Discord webhook URL. The enabled
 * switch and the URL are read once at construction, so config changes apply only to a new
 * instance. sendFlag runs on the caller's thread and waits on the network, bounded by the connect
 * and read timeouts, and it logs failures rather than throwing them.
 */
package org.braretec.chatModer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bukkit.configuration.file.FileConfiguration;

public class WebhookService {

    private final FileConfiguration config;
    private final boolean enabled;
    private final String url;
    private final Gson gson = new Gson();

    public WebhookService() {
        this.config = ChatModer.getInstance().getPluginConfig();
        this.enabled = config.getBoolean("webhooks.discord.enabled", false);
        this.url = config.getString("webhooks.discord.url", "");
    }

    /**
     * Returns silently when disabled or when no URL is set. The score is shown with two decimals,
     * so 0.876 becomes "0.88".
     */
    public void sendFlag(String player, String category, double score, String message) {
        if (!enabled || url == null || url.isEmpty()) return;
        try {
            JsonObject payload = new JsonObject();
            String content = String.format("[ChatModer] %s flagged for %s (%.2f): %s", player, category, score, sanitize(message));
            payload.addProperty("content", content);

            byte[] data = gson.toJson(payload).getBytes("UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }

            // Reading the status waits for the server's reply; a status outside 2xx is only
            // logged.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                ChatModer.getInstance().getLogger().warning("Discord webhook returned status: " + code);
            }
        } catch (Exception e) {
            ChatModer.getInstance().getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
        }
    }

    private String sanitize(String input) {
        if (input == null) return "";
        // Prevent @everyone/@here escalations
        return input.replace("@everyone", "everyone").replace("@here", "here");
    }
}
