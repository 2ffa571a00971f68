/*
 * Persists per-player staff notification opt-ins in preferences.yml under "notify.<uuid>",
 * mirrored in a map that is filled once at construction. setNotify updates both the map and the
 * YAML, then writes the file immediately. Players without an entry count as enabled.
 */
package org.braretec.chatModer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PreferencesService {
    private final File file;
    private FileConfiguration yaml;
    private final Map<UUID, Boolean> notifyPrefs = new HashMap<>();

    public PreferencesService() {
        File dataFolder = ChatModer.getInstance().getDataFolder();
        if (!dataFolder.exists()) dataFolder.mkdirs();
        file = new File(dataFolder, "preferences.yml");
        load();
    }

    private void load() {
    yaml = YamlConfiguration.loadConfiguration(file);
        if (yaml.contains("notify")) {
            // Only direct children of "notify" are read; keys that are not valid UUIDs are
            // skipped.
            for (String key : yaml.getConfigurationSection("notify").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    boolean enabled = yaml.getBoolean("notify." + key, true);
                    notifyPrefs.put(uuid, enabled);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public synchronized void setNotify(UUID uuid, boolean enabled) {
        notifyPrefs.put(uuid, enabled);
        yaml.set("notify." + uuid.toString(), enabled);
        // Saves on every change, so a preference survives a restart without any separate save
        // call.
        save();
    }

    public boolean isNotifyEnabled(UUID uuid) {
        // Players never set default to receiving notifications.
        return notifyPrefs.getOrDefault(uuid, true);
    }

    private void save() {
        try { yaml.save(file); } catch (IOException e) { ChatModer.getInstance().getLogger().warning("Failed to save preferences.yml: " + e.getMessage()); }
    }
}
