/*
 * Handles the /chatmod command for the moderation plugin. onCommand accepts only the chatmod
 * command name and passes the raw argument array to handleChatModCommand. That method routes on
 * the lowercased first argument to one handler per subcommand, so each handler reads its own
 * options from index 1 onward. A handler checks a permission node, validates argument counts, then
 * either edits the shared plugin configuration and saves it, or calls a service taken from the
 * ChatModer singleton. Handlers mostly return false on a permission or usage failure and true once
 * the request was handled, and every path sends the sender some feedback.
 */
package org.braretec.chatModer;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CommandHandlers implements CommandExecutor {
    /**
     * Resolved once when the handler is constructed, so ChatModer.getInstance() must already
     * return the running plugin at that point. The toggle and whitelist handlers write into this
     * object and then call saveConfig on the plugin.
     */
    private FileConfiguration config = ChatModer.getInstance().getPluginConfig();

    /**
     * Requires chatmod.admin and supports only the "reset" subcommand, guarded by a confirmation
     * word. For example, "/chatmod stats reset" only prints the warning and returns false, while
     * "/chatmod stats reset CONFIRM" clears the counters, because confirm is compared ignoring
     * case.
     */
    private boolean handleStatsCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /chatmod stats <reset>");
            return false;
        }
        String sub = args[1].toLowerCase();
        if ("reset".equals(sub)) {
            if (args.length >= 3 && "confirm".equalsIgnoreCase(args[2])) {
                StatsService stats = ChatModer.getInstance().getStatsService();
                // reset runs before saveAll so that what gets saved is the cleared state rather
                // than the previous counters.
                if (stats != null) {
                    stats.reset();
                    stats.saveAll();
                }
                sender.sendMessage("§aStats have been reset.");
                return true;
            }
            sender.sendMessage("§cThis will clear in-memory stats. Run: §e/chatmod stats reset confirm");
            return false;
        }
        sender.sendMessage("§cUnknown stats subcommand.");
        return false;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // The command name is compared ignoring case. Any other command routed to this executor
        // returns false without a message.
        if (command.getName().equalsIgnoreCase("chatmod")) {
            return handleChatModCommand(sender, args);
        }
        
        return false;
    }
    
    private boolean handleChatModCommand(CommandSender sender, String[] args) {
        // A bare "/chatmod" with no arguments gets the full subcommand list.
        if (args.length == 0) {
            sender.sendMessage("§cUsage: /chatmod <toggle|status|review|notify|whitelist|model|strict|train|stats|logs>");
            return false;
        }
        
        // Lowercasing lets "/chatmod Toggle" match the "toggle" case. The whole args array,
        // subcommand included, is forwarded to the handler.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "toggle":
                return handleToggleCommand(sender, args);
            case "status":
                return handleStatusCommand(sender, args);
            case "review":
                return handleReviewCommand(sender, args);
            case "notify":
                return handleNotifyCommand(sender, args);
            case "whitelist":
                return handleWhitelistCommand(sender, args);
            case "model":
                return handleModelCommand(sender, args);
            case "strict":
                return handleStrictCommand(sender, args);
            case "train":
                return handleTrainCommand(sender, args);
            case "stats":
                return handleStatsCommand(sender, args);
            case "logs":
                return handleLogsCommand(sender, args);
            default:
                sender.sendMessage("§cUnknown subcommand. Usage: /chatmod <toggle|status|review|notify|whitelist|model|strict|train|stats|logs>");
                return false;
        }
    }
    
    private boolean handleToggleCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        
        // Toggle the enabled status
        boolean enabled = !config.getBoolean("moderation.enabled", true);
        // With the key absent, the read default is true, so the first toggle on a fresh config
        // stores false and disables moderation.
        config.set("moderation.enabled", enabled);
        // Saving right after the set writes the flip out instead of leaving it only in memory.
        ChatModer.getInstance().saveConfig();
        
        if (enabled) {
            sender.sendMessage("§aChat moderation has been enabled.");
        } else {
            sender.sendMessage("§cChat moderation has been disabled.");
        }
        
        return true;
    }
    
    /**
     * Shows configuration flags, the caller's own notification setting and runtime counters. Every
     * value is read fresh on each call, so edits made by toggle show up immediately.
     */
    private boolean handleStatusCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        
        boolean enabled = config.getBoolean("moderation.enabled", true);
        String mode = config.getString("moderation.mode", "hybrid");
        boolean aiEnabled = config.getBoolean("moderation.ai.enabled", true);
        boolean regexEnabled = config.getBoolean("moderation.regex.enabled", true);
        boolean langDetection = config.getBoolean("moderation.language.detect", true);
        
        sender.sendMessage("§6=== AI ChatModer Status ===");
        sender.sendMessage("§eModeration: " + (enabled ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§eMode: §b" + mode);
        sender.sendMessage("§eRegex Filter: " + (regexEnabled ? "§aEnabled" : "§cDisabled"));
        // The null check comes first so a missing classifier service gives false instead of
        // throwing.
        boolean aiReady = ChatModer.getInstance().getAiClassifierService() != null && ChatModer.getInstance().getAiClassifierService().isEnabled();
        // Three outcomes: config off shows Disabled; config on with the service present and
        // enabled shows Enabled; config on otherwise shows Heuristics only.
        sender.sendMessage("§eAI Classifier: " + (aiEnabled ? (aiReady ? "§aEnabled" : "§eHeuristics only") : "§cDisabled"));
        sender.sendMessage("§eLanguage Detection: " + (langDetection ? "§aEnabled" : "§cDisabled"));
        // Notification preferences are keyed by player UUID, so the console has no line here.
        if (sender instanceof Player) {
            boolean notify = ChatModer.getInstance().getPreferencesService().isNotifyEnabled(((Player) sender).getUniqueId());
            sender.sendMessage("§eYour notifications: " + (notify ? "§aON" : "§cOFF"));
        }

        // Show runtime stats
        StatsService stats = ChatModer.getInstance().getStatsService();
        // When the stats service is absent, the whole runtime section, including the per-category
        // breakdown, is skipped.
        if (stats != null) {
            sender.sendMessage("§6--- Runtime Stats ---");
            sender.sendMessage("§eUptime: §f" + stats.getUptimeSeconds() + "s");
            sender.sendMessage("§eProcessed: §f" + stats.getProcessed());
            sender.sendMessage("§eFlagged: §f" + stats.getFlagged());
            sender.sendMessage("§eCache hits: §f" + stats.getCacheHits());
            sender.sendMessage("§eStrict blocks: §f" + stats.getStrictHits());
            sender.sendMessage("§eAI invocations: §f" + stats.getAiInvocations());
            sender.sendMessage("§eAI flagged: §f" + stats.getAiFlagged());
            sender.sendMessage("§eRegex flagged: §f" + stats.getRegexFlagged());
            sender.sendMessage("§eLanguage blocked: §f" + stats.getLanguageBlocked());

            Map<String, Long> cats = stats.getPerCategory();
            // The category section appears only when the map has entries, and its order is
            // whatever iteration order the returned map has.
            if (cats != null && !cats.isEmpty()) {
                sender.sendMessage("§6--- By Category ---");
                for (Map.Entry<String, Long> e : cats.entrySet()) {
                    sender.sendMessage("§e" + e.getKey() + ": §f" + e.getValue());
                }
            }
        }
        return true;
    }
    
    /**
     * Needs only chatmod.review, not chatmod.admin. The name is passed to the log service exactly
     * as typed, and at most 10 recent flags are requested.
     */
    private boolean handleReviewCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.review")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /chatmod review <player>");
            return false;
        }
        
        String playerName = args[1];
        List<JsonObject> entries = ChatModer.getInstance().getLogService().getRecentFlagsFor(playerName, 10);
        sender.sendMessage("§6=== Recent flags for §e" + playerName + " §6(§b" + entries.size() + "§6) ===");
        if (entries.isEmpty()) {
            sender.sendMessage("§7No recent flags found.");
            return true;
        }
        for (JsonObject obj : entries) {
            // Every field is optional in the stored record. Missing ones fall back to timestamp 0,
            // category "unknown", action "none", an empty message and a regex score of 0.0.
            long ts = obj.has("timestamp") ? obj.get("timestamp").getAsLong() : 0;
            String category = obj.has("category") ? obj.get("category").getAsString() : "unknown";
            String action = obj.has("action_taken") ? obj.get("action_taken").getAsString() : "none";
            String msg = obj.has("message") ? obj.get("message").getAsString() : "";
            double rscore = obj.has("regex_score") ? obj.get("regex_score").getAsDouble() : 0.0;
            // The regex score is rounded to two decimals, for example 0.6666 prints as 0.67. The
            // message is cut to 80 characters by trim.
            sender.sendMessage(String.format("§7[%d] §c%s §7action=§f%s §7regex=§f%.2f §7msg=§f%s", ts, category, action, rscore, trim(msg, 80)));
        }
        return true;
    }

    /**
     * Strings no longer than max are returned unchanged. Longer ones keep max-3 characters plus
     * "...", so the result is exactly max long. For example, a 100-character message with max 80
     * becomes 77 characters plus "...". Callers must pass max of at least 3, since substring would
     * otherwise get a negative end.
     */
    private String trim(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max - 3) + "...";
    }

    private boolean handleNotifyCommand(CommandSender sender, String[] args) {
        // The player check runs before the permission check, so the console always gets the
        // player-only message whatever its permissions.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can toggle notifications.");
            return false;
        }
        if (!sender.hasPermission("chatmod.review")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /chatmod notify <on|off>");
            return false;
        }
        // Only "on" or "off", in any case, is accepted. Anything else prints usage and leaves the
        // stored preference unchanged.
        String val = args[1].toLowerCase();
        boolean enable;
        if ("on".equals(val)) enable = true;
        else if ("off".equals(val)) enable = false;
        else {
            sender.sendMessage("§cUsage: /chatmod notify <on|off>");
            return false;
        }
        Player p = (Player) sender;
        // The preference is stored against the player's UUID, not their name.
        ChatModer.getInstance().getPreferencesService().setNotify(p.getUniqueId(), enable);
        sender.sendMessage("§eNotifications: " + (enable ? "§aON" : "§cOFF"));
        return true;
    }
    
    /**
     * Edits the string list at whitelist.words in the config and saves it after each change.
     */
    private boolean handleWhitelistCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /chatmod whitelist <add|remove> <word>");
            return false;
        }
        
        String action = args[1].toLowerCase();
        
        // add and remove need a third argument. Other actions skip this check and are rejected by
        // the final else branch.
        if (args.length < 3 && ("add".equals(action) || "remove".equals(action))) {
            sender.sendMessage("§cUsage: /chatmod whitelist " + action + " <word>");
            return false;
        }
        
        // Unknown actions may come without a word; they fall through to the usage message
        String word = args.length >= 3 ? args[2] : null;
        
        if ("add".equals(action)) {
            // Membership uses String.equals, so "Hello" and "hello" are separate entries. The list
            // is changed locally and only takes effect in the config once set is called.
            List<String> whitelist = config.getStringList("whitelist.words");
            if (!whitelist.contains(word)) {
                whitelist.add(word);
                // The updated list is written back with set and then saved. Without set, the
                // addition would not reach the config.
                config.set("whitelist.words", whitelist);
                ChatModer.getInstance().saveConfig();
                sender.sendMessage("§aAdded '" + word + "' to whitelist.");
            } else {
                sender.sendMessage("§cWord '" + word + "' is already in whitelist.");
            }
            return true;
        } else if ("remove".equals(action)) {
            List<String> whitelist = config.getStringList("whitelist.words");
            if (whitelist.contains(word)) {
                // List.remove(Object) drops only the first matching entry. Add refuses duplicates,
                // so a word added through this command appears once.
                whitelist.remove(word);
                config.set("whitelist.words", whitelist);
                ChatModer.getInstance().saveConfig();
                sender.sendMessage("§aRemoved '" + word + "' from whitelist.");
            } else {
                sender.sendMessage("§cWord '" + word + "' is not in whitelist.");
            }
            return true;
        } else {
            sender.sendMessage("§cUsage: /chatmod whitelist <add|remove> <word>");
            return false;
        }
    }
    
    /**
     * Only "reload", in any case, is recognised. It returns true even when the service is missing,
     * because the request itself was valid.
     */
    private boolean handleModelCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            var svc = ChatModer.getInstance().getAiClassifierService();
            if (svc != null) {
                svc.reload();
                sender.sendMessage("§aAI model and heuristics reloaded.");
            } else {
                sender.sendMessage("§cAI service is unavailable.");
            }
            return true;
        }

        sender.sendMessage("§cUsage: /chatmod model reload");
        return false;
    }

    /**
     * Mirrors the model handler, but targets the strict-block service.
     */
    private boolean handleStrictCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            StrictBlockService strict = ChatModer.getInstance().getStrictBlockService();
            if (strict != null) {
                strict.reload();
                sender.sendMessage("§aStrict-block patterns reloaded from config.");
            } else {
                sender.sendMessage("§cStrict-block service is unavailable.");
            }
            return true;
        }
        sender.sendMessage("§cUsage: /chatmod strict reload");
        return false;
    }

    /**
     * Copies the configured flag log into a new file named with the current epoch second. The
     * destination directory is fixed and does not follow the directory of logging.file.
     */
    private boolean handleLogsCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("export")) {
            String logFile = config.getString("logging.file", "plugins/AIChatModer/logs/flags.log");
            java.nio.file.Path src = java.nio.file.Paths.get(logFile);
            // A missing source file returns false before any directory is created.
            if (!java.nio.file.Files.exists(src)) {
                sender.sendMessage("§cNo log file found at: " + logFile);
                return false;
            }
            // Two exports within the same second produce the same name, for example
            // flags-export-1700000000.log. REPLACE_EXISTING then overwrites the earlier copy.
            String out = "plugins/AIChatModer/logs/flags-export-" + java.time.Instant.now().getEpochSecond() + ".log";
            java.nio.file.Path dst = java.nio.file.Paths.get(out);
            try {
                // createDirectories makes any missing parent folders and does nothing when they
                // already exist, so the copy has a target directory.
                java.nio.file.Files.createDirectories(dst.getParent());
                java.nio.file.Files.copy(src, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                sender.sendMessage("§aExported logs to: " + out);
            } catch (Exception ex) {
                sender.sendMessage("§cFailed to export logs: " + ex.getMessage());
            }
            return true;
        }
        sender.sendMessage("§cUsage: /chatmod logs export [since]");
        return false;
    }

    /**
     * Requires chatmod.admin and dispatches on the lowercased second argument to the training
     * service fetched below.
     */
    private boolean handleTrainCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chatmod.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return false;
        }
        if (args.length < 2) {
            sender.sendMessage("§eUsage: /chatmod train <add|fromlog|words|contexts|stats|export|capture>");
            return false;
        }
        TrainingService ts = ChatModer.getInstance().getTrainingService();
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "add" -> {
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /chatmod train add <player> <category> [count]");
                    return false;
                }
                String player = args[2];
                String category = args[3];
                // The optional count goes through parseInt, so "/chatmod train add Steve spam abc"
                // falls back to 1.
                int count = args.length >= 5 ? parseInt(args[4], 1) : 1;
                // The sender's name is passed along with the samples, so the training service
                // knows who added them.
                int added = ts.addLastFromPlayer(player, category, count, sender.getName());
                sender.sendMessage("§aAdded " + added + " sample(s) from recent messages of " + player + " to category '" + category + "'.");
                return true;
            }
            case "fromlog" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /chatmod train fromlog <player> [limit] [category]");
                    return false;
                }
                String player = args[2];
                // Arguments are positional: limit defaults to 10 and category to "unknown".
                // Setting a category therefore requires giving a limit too.
                int limit = args.length >= 4 ? parseInt(args[3], 10) : 10;
                String category = args.length >= 5 ? args[4] : "unknown";
                int added = ts.importFromFlags(player, limit, category, sender.getName());
                sender.sendMessage("§aImported " + added + " sample(s) from flags for player " + player + ".");
                return true;
            }
            case "words" -> {
                // The first argument is always taken as the category. "/chatmod train words 50"
                // asks for category "50" with the default top of 25, so setting top requires
                // naming a category first. With no category given, null is passed through.
                String category = args.length >= 3 ? args[2] : null;
                int top = args.length >= 4 ? parseInt(args[3], 25) : 25;
                Map<String, Integer> freq = ts.wordFrequencies(category, top);
                sender.sendMessage("§6=== Top words" + (category != null ? " for §e" + category : "") + " §6===");
                if (freq.isEmpty()) { sender.sendMessage("§7No data."); return true; }
                for (Map.Entry<String, Integer> e : freq.entrySet()) {
                    sender.sendMessage("§e" + e.getKey() + " §7x" + e.getValue());
                }
                return true;
            }
            case "contexts" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /chatmod train contexts <word> [window] [limit]");
                    return false;
                }
                String word = args[2];
                // window defaults to 3 and limit to 10. Both are positional, so setting limit also
                // means giving window.
                int window = args.length >= 4 ? parseInt(args[3], 3) : 3;
                int limit = args.length >= 5 ? parseInt(args[4], 10) : 10;
                List<String> lines = ts.contexts(word, window, limit);
                sender.sendMessage("§6=== Contexts for §e" + word + " §6===");
                if (lines.isEmpty()) { sender.sendMessage("§7No contexts found."); return true; }
                for (String line : lines) sender.sendMessage("§7" + line);
                return true;
            }
            case "stats" -> {
                Map<String, Integer> s = ts.stats();
                sender.sendMessage("§6=== Dataset stats ===");
                for (Map.Entry<String, Integer> e : s.entrySet()) {
                    sender.sendMessage("§e" + e.getKey() + ": §f" + e.getValue());
                }
                return true;
            }
            case "export" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /chatmod train export <path>");
                    return false;
                }
                String path = args[2];
                // The export result becomes the return value. On failure, both the failure message
                // is sent and false is returned.
                boolean ok = ts.exportTo(path);
                sender.sendMessage(ok ? ("§aExported dataset to " + path) : "§cFailed to export dataset.");
                return ok;
            }
            case "capture" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: /chatmod train capture <on|off>");
                    return false;
                }
                // Same on/off parsing as notify: case-insensitive, with anything else rejected
                // before the service is touched.
                String val = args[2].toLowerCase();
                boolean on;
                if ("on".equals(val)) on = true;
                else if ("off".equals(val)) on = false;
                else { sender.sendMessage("§cUsage: /chatmod train capture <on|off>"); return false; }
                ts.setCaptureEnabled(on);
                sender.sendMessage("§eTraining capture: " + (on ? "§aON" : "§cOFF"));
                return true;
            }
            default -> {
                sender.sendMessage("§cUnknown train subcommand.");
                return false;
            }
        }
    }

    /**
     * Falls back to def whenever Integer.parseInt throws NumberFormatException. For example, "12x"
     * or "99999999999" (out of int range) return def. Negative numbers such as "-5" parse as -5,
     * with no range check.
     */
    private int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }
}
