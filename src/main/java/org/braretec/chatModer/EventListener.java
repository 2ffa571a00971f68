/*
 * Moderates every chat message through a fixed sequence of stages: the enable and bypass checks,
 * normalization, stats and training capture, the strict block list, the verdict cache, language
 * detection, combined regex and heuristic scoring, and finally an asynchronous AI classification
 * that the handler joins on. The first stage that flags a message cancels the event, schedules the
 * punishment on the main thread, notifies staff, bumps a stats counter and logs, then returns.
 * Verdicts are cached by normalized text, so a repeated message skips language detection and
 * scoring. Services that have setters may never be injected, and every use of one is null-checked.
 */
package org.braretec.chatModer;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class EventListener implements Listener {
    /**
     * Helpers built in initializers belong to this listener instance and are always present,
     * unlike the setter-injected services below.
     */
    private RegexFilter regexFilter = new RegexFilter();
    private LangDetectorService langDetector = new LangDetectorService();
    private DecisionEngine decisionEngine = new DecisionEngine();
    private PunishmentExecutor punishmentExecutor = new PunishmentExecutor();
    private LogService logService;
    private AiClassifierService aiClassifierService;
    private FileConfiguration config;
    /**
     * Cache keyed by normalized text; it holds both flagged and clean verdicts, so one cached
     * clean result lets later identical messages through without any scoring.
     */
    private CacheService cacheService = new CacheService();
    private NotificationService notificationService;
    private StrictBlockService strictBlockService;
    private TrainingService trainingService;
    private StatsService statsService;

    public EventListener() {
        // Read again at the start of each event, so this value only matters until the first
        // message arrives.
        this.config = ChatModer.getInstance().getPluginConfig();
    }

    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    public void setAiClassifierService(AiClassifierService aiClassifierService) {
        this.aiClassifierService = aiClassifierService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setStrictBlockService(StrictBlockService strictBlockService) {
        this.strictBlockService = strictBlockService;
    }

    public void setTrainingService(TrainingService trainingService) {
        this.trainingService = trainingService;
    }

    public void setStatsService(StatsService statsService) {
        this.statsService = statsService;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
    // Re-fetched per message so that a reloaded plugin config applies without recreating the
    // listener.
    this.config = ChatModer.getInstance().getPluginConfig();
        // Проверяем, включена ли модерация
        if (!config.getBoolean("moderation.enabled", true)) {
            return;
        }

        Player p = e.getPlayer();
        String bypassPermission = config.getString("bypass.permission", "chatmod.bypass");
        // Returning here means bypassed players are neither counted in stats nor recorded for
        // training.
        if (p.hasPermission(bypassPermission)) {
            return; // Байпас для игроков с правом
        }

        String raw = e.getMessage();
        // The normalized text drives the strict match, the cache key and all scoring; the raw text
        // is kept only for notifications, webhooks and logs.
        String normalized = Preprocessor.normalize(raw);
        
        // Инкремент счетчика обработанных сообщений
        if (statsService != null) {
            statsService.incrementProcessed();
        }

        // Сохраняем для будущего обучения (включая unflagged сообщения)
        if (trainingService != null) {
            // Epoch seconds, not milliseconds.
            long ts = System.currentTimeMillis() / 1000L;
            trainingService.recordMessage(p.getName(), p.getWorld().getName(), raw, normalized, ts);
        }

        // Strict block list
        if (strictBlockService != null && strictBlockService.isEnabled()) {
            // The strict list is checked before the cache, so a strict match is enforced even when
            // a clean verdict for the same text was cached earlier.
            if (strictBlockService.matches(normalized)) {
                e.setCancelled(true);
                String category = strictBlockService.getCategory();
                String action = strictBlockService.getAction();
                // The chat event can fire off the main thread, so the player punishment is
                // scheduled onto the server thread instead of running here.
                Bukkit.getScheduler().runTask(ChatModer.getInstance(), () -> 
                    punishmentExecutor.applyPunishment(p, action, category));
                // Cached as flagged with the maximum score of 1.0 and the strict list's own action
                // and category.
                cacheService.cacheResult(normalized, new CacheService.ModerationResult(true, category, 1.0, action));
                if (notificationService != null) notificationService.notifyFlag(p, raw, category, 1.0);
                if (statsService != null) statsService.incrementStrictHit(category);
                // Language detection has not run yet, hence "unknown" with confidence 0.0; the 1.0
                // fills the regex_score slot.
                if (logService != null) logService.logFlag(p, raw, normalized, "unknown", 0.0, 1.0, null, action, category);
                return;
            }
        }

        // Проверяем кэш
        CacheService.ModerationResult cached = cacheService.getCachedResult(normalized);
        // A cached flagged verdict is enforced exactly like a fresh one; a cached clean verdict
        // only gets logged and passes through.
        if (cached != null) {
            if (statsService != null) statsService.incrementCacheHit();
            if (cached.isFlagged()) {
                e.setCancelled(true);
                String category = cached.getCategory();
                String action = cached.getAction();
                double score = cached.getScore();
                Bukkit.getScheduler().runTask(ChatModer.getInstance(), () -> 
                    punishmentExecutor.applyPunishment(p, action, category));
                if (notificationService != null) notificationService.notifyFlag(p, raw, category, score);
                // Cache hits count under the generic flag counter, not under the regex or AI
                // counters used below.
                if (statsService != null) statsService.incrementFlag(category);
            }
            // Логируем кэшированный результат при необходимости
            if (logService != null && config.getBoolean("logging.save_to_file", true)) {
                // The original scores are not kept in the cache entry, so this row records
                // language "unknown" and zero scores even for a flagged hit.
                logService.logFlag(p, raw, normalized, "unknown", 0.0, 0.0, null, 
                    cached.isFlagged() ? cached.getAction() : "none", 
                    cached.isFlagged() ? cached.getCategory() : "clean");
            }
            return;
        }

        // Детекция языка
        LangDetectorService.LanguageResult lr = langDetector.detect(normalized);
        // Detection always runs, since its result is logged later, but it only blocks when
        // moderation.language.detect is on. Language blocks are never cached and always use the
        // fixed action "kick".
        if (config.getBoolean("moderation.language.detect", true) && !langDetector.isLanguageAllowed(lr)) {
            e.setCancelled(true);
            Bukkit.getScheduler().runTask(ChatModer.getInstance(), () -> 
                punishmentExecutor.applyPunishment(p, "kick", "language"));
            if (notificationService != null) notificationService.notifyFlag(p, raw, "language", 1.0);
            if (statsService != null) statsService.incrementLanguageBlock();
            if (logService != null) logService.logFlag(p, raw, normalized, lr.getLanguage(), lr.getConfidence(), 0.0, null, "kick", "language");
            return;
        }

        // Общий regex скор (profanity heuristic)
        double regexScore = regexFilter.score(normalized);

        // Если включен локальный AI (синхронная эвристика) – применяем сразу
        Map<String, Double> heuristicScores = null;
        if (aiClassifierService != null && aiClassifierService.isEnabled()) {
            // Stays null when the AI classifier is absent or disabled, so combineScores then sees
            // only the regex score.
            heuristicScores = aiClassifierService.classifyHeuristicSync(normalized);
        }
        Map<String, Double> combined = decisionEngine.combineScores(regexScore, heuristicScores);
        // Returns the name of the category to flag, or null when nothing crosses its threshold.
        String immediateCategory = decisionEngine.shouldFlag(combined);
    if (immediateCategory != null) {
            e.setCancelled(true);
            String action = decisionEngine.getPunishmentForCategory(immediateCategory);
            Bukkit.getScheduler().runTask(ChatModer.getInstance(), () -> 
                punishmentExecutor.applyPunishment(p, action, immediateCategory));
            // The cached score is the combined score of the winning category, or 0.0 if the map
            // has no entry for it.
            cacheService.cacheResult(normalized, new CacheService.ModerationResult(true, immediateCategory, combined.getOrDefault(immediateCategory, 0.0), action));
            if (notificationService != null) {
                double score = combined.getOrDefault(immediateCategory, 0.0);
                notificationService.notifyFlag(p, raw, immediateCategory, score);
            }
            if (statsService != null) {
        // Разделяем метрики: profanity (regex) и остальные AI-эвристики
        if ("profanity".equalsIgnoreCase(immediateCategory)) {
                    // Only "profanity" (any letter case) counts as a regex flag; every other
                    // category counts as an AI flag.
                    statsService.incrementRegexFlag(immediateCategory);
                } else {
                    statsService.incrementAiFlag(immediateCategory);
                }
            }
            if (logService != null) logService.logFlag(p, raw, normalized, lr.getLanguage(), lr.getConfidence(), regexScore, combined, action, immediateCategory);
            return;
        }

        // Если локальная эвристика не сработала – делаем асинхронный AI запрос
        if (aiClassifierService != null && aiClassifierService.isEnabled()) {
            // Reached only when neither the strict list, the cache, the language check nor the
            // synchronous scoring flagged the message.
            if (statsService != null) statsService.incrementAiInvocation();
            // The handler waits for the verdict, at most about the classifier's timeout, so a
            // cancel here still stops the broadcast. Punishment is again handed to the main thread.
            aiClassifierService.classifyAsync(normalized).thenAccept(scores -> {
                // A null score map means no verdict: nothing is cached or logged and the message
                // goes through.
                if (scores != null) {
                    // Same combination as the synchronous step, with the AI scores replacing the
                    // heuristic ones.
                    Map<String, Double> eff = decisionEngine.combineScores(regexScore, scores);
                    String asyncCategory = decisionEngine.shouldFlag(eff);
                    if (asyncCategory != null) {
                            String asyncAction = decisionEngine.getPunishmentForCategory(asyncCategory);
                        // Setting the cancel flag inside the callback still takes effect because
                        // the handler blocks on join until the callback finishes.
                        e.setCancelled(true);
                        Bukkit.getScheduler().runTask(ChatModer.getInstance(), () -> 
                            punishmentExecutor.applyPunishment(p, asyncAction, asyncCategory));
                            cacheService.cacheResult(normalized, new CacheService.ModerationResult(true, asyncCategory, eff.getOrDefault(asyncCategory, 0.0), asyncAction));
                        if (notificationService != null) {
                            double score = eff.getOrDefault(asyncCategory, 0.0);
                            notificationService.notifyFlag(p, raw, asyncCategory, score);
                        }
                        if (statsService != null) {
                            if ("profanity".equalsIgnoreCase(asyncCategory)) {
                                statsService.incrementRegexFlag(asyncCategory);
                            } else {
                                statsService.incrementAiFlag(asyncCategory);
                            }
                        }
                        // The log write is handed to a separate async task so the joined callback
                        // returns without waiting on file or DB I/O.
                        if (logService != null) Bukkit.getScheduler().runTaskAsynchronously(ChatModer.getInstance(), () -> 
                                logService.logFlag(p, raw, normalized, lr.getLanguage(), lr.getConfidence(), regexScore, eff, asyncAction, asyncCategory));
                    } else {
                        if (logService != null && config.getBoolean("logging.save_to_file", true)) {
                            Bukkit.getScheduler().runTaskAsynchronously(ChatModer.getInstance(), () -> 
                                    logService.logFlag(p, raw, normalized, lr.getLanguage(), lr.getConfidence(), regexScore, scores, "none", "clean"));
                        }
                        // Caching the clean verdict means an identical message later skips the AI
                        // call entirely.
                        cacheService.cacheResult(normalized, new CacheService.ModerationResult(false, "clean", 0.0, "none"));
                    }
                }
            }).join();
        } else {
            // AI не включен – логируем unflagged
            if (logService != null && config.getBoolean("logging.save_to_file", true)) {
                // Clean messages are logged only when logging.save_to_file is on; with this off,
                // the database insert inside logFlag is skipped as well.
                logService.logFlag(p, raw, normalized, lr.getLanguage(), lr.getConfidence(), regexScore, null, "none", "clean");
            }
            // Clean verdicts are cached without any AI scores when the classifier is off.
            cacheService.cacheResult(normalized, new CacheService.ModerationResult(false, "clean", 0.0, "none"));
        }
    }
}
