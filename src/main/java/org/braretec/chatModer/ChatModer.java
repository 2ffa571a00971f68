/*
 * Plugin entry point. On enable it publishes a static instance, loads config, prepares the models
 * folder, constructs the services, and hands them to the chat event listener. It then registers
 * the chatmod command with its completer, starts stats, and schedules periodic stats saving. On
 * disable it closes services, stops the save timer and flushes stats once more. Other code reaches
 * the shared services and configuration through getInstance and the getters.
 */
package org.braretec.chatModer;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatModer extends JavaPlugin {
    /**
     * Null until onEnable runs; set first there so service constructors that call getInstance find
     * this plugin.
     */
    private static ChatModer instance;
    private FileConfiguration config;
    private EventListener eventListener;
    private LogService logService;
    private AiClassifierService aiClassifierService;
    private NotificationService notificationService;
    private PreferencesService preferencesService;
    private WebhookService webhookService;
    private StrictBlockService strictBlockService;
    private TrainingService trainingService;
    private StatsService statsService;
    /**
     * -1 marks that no autosave task is scheduled.
     */
    private int statsTaskId = -1;

    @Override
    public void onEnable() {
        instance = this;
        // Copies the bundled config.yml only when none exists, so user edits are kept; getConfig
        // then loads the file from disk.
        saveDefaultConfig();
        config = getConfig();
        // Runs before the services are created, so the models folder exists by the time any
        // service is constructed.
        ensureModelsFolder();
        initializeServices();
        eventListener = new EventListener();
        eventListener.setLogService(logService);
        eventListener.setAiClassifierService(aiClassifierService);
        eventListener.setNotificationService(notificationService);
        eventListener.setStrictBlockService(strictBlockService);
        eventListener.setTrainingService(trainingService);
        eventListener.setStatsService(statsService);
        getServer().getPluginManager().registerEvents(eventListener, this);
        // Requires chatmod to be declared in plugin.yml, since getCommand returns null for
        // undeclared commands.
        getCommand("chatmod").setExecutor(new CommandHandlers());
        getCommand("chatmod").setTabCompleter(new ChatModTabCompleter());
        if (statsService != null) {
            statsService.init();
        }
        // Seconds become ticks at 20 per second: the default 300 gives 6000 ticks for both the
        // first delay and the period. Zero or a negative value disables autosave.
        int intervalSec = getConfig().getInt("stats.autosave_seconds", 300);
        if (intervalSec > 0 && statsService != null) {
            statsTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(this, () -> {
                // Exceptions are swallowed so a failed save is skipped and the next interval tries
                // again.
                try {
                    statsService.saveAll();
                } catch (Exception ignored) {
                }
            }, intervalSec * 20L, intervalSec * 20L);
        }
        getLogger().info("AI ChatModer plugin enabled!");
    }

    @Override
    public void onDisable() {
        if (aiClassifierService != null) {
            aiClassifierService.close();
        }
        if (logService != null) {
            logService.close();
        }
        if (statsService != null) {
            // The timer is cancelled before the final save and close, so the task cannot fire
            // against a closed stats service.
            if (statsTaskId != -1) {
                getServer().getScheduler().cancelTask(statsTaskId);
                statsTaskId = -1;
            }
            // Final flush so counts gathered since the last autosave are written before close.
            statsService.saveAll();
            statsService.close();
        }
        getLogger().info("AI ChatModer plugin disabled!");
    }

    /**
     * Construction order decides which services exist when each constructor runs; all are built
     * before the listener receives them.
     */
    private void initializeServices() {
        logService = new LogService();
        aiClassifierService = new AiClassifierService();
        preferencesService = new PreferencesService();
        webhookService = new WebhookService();
        notificationService = new NotificationService();
        strictBlockService = new StrictBlockService();
        trainingService = new TrainingService();
        statsService = new StatsService();
    }

    public static ChatModer getInstance() {
        return instance;
    }

    public FileConfiguration getPluginConfig() {
        return config;
    }

    public AiClassifierService getAiClassifierService() {
        return aiClassifierService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public PreferencesService getPreferencesService() {
        return preferencesService;
    }

    public WebhookService getWebhookService() {
        return webhookService;
    }

    public LogService getLogService() {
        return logService;
    }

    public StrictBlockService getStrictBlockService() {
        return strictBlockService;
    }

    /**
     * Creates the data folder and its models subfolder, then adds a README once, copied from the
     * jar when bundled or written from fallback text otherwise. Any failure is logged as a warning
     * and does not stop enabling.
     */
    private void ensureModelsFolder() {
        try {
            File data = getDataFolder();
            if (!data.exists()) {
                data.mkdirs();
            }
            File models = new File(data, "models");
            if (!models.exists()) {
                models.mkdirs();
            }
            File readme = new File(models, "README.md");
            if (!readme.exists()) {
                // write readme
                java.io.InputStream is = getResource("models/README.md");
                if (is != null) {
                    // Try-with-resources on the existing stream closes it after the copy.
                    try (is) {
                        // Files.copy refuses an existing target, but the existence check above
                        // ensures the README is absent here.
                        java.nio.file.Files.copy(is, readme.toPath());
                    }
                } else {
                    String text = "# AI Models Directory\n\nPlace your ONNX models here. Configure path in config.yml at moderation.ai.model_path.";
                    try (java.io.FileWriter fw = new java.io.FileWriter(readme)) {
                        fw.write(text);
                    }
                }
            }
        } catch (Exception e) {
            getLogger().warning("Failed to initialize models directory: " + e.getMessage());
        }
    }

    public TrainingService getTrainingService() {
        return trainingService;
    }

    public StatsService getStatsService() {
        return statsService;
    }
}
