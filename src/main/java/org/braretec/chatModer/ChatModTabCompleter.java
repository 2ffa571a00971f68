/*
 * Supplies completions for the chatmod command. The first argument completes against a fixed
 * subcommand list. The second argument completes against that subcommand's options, or against
 * online player names for review. The third completes only for stats reset. Matching is a prefix
 * test on text lowercased with the root locale, so results do not shift with the server's default
 * locale. Returning null for any other command lets the server use its default completion.
 * Otherwise a list is always returned, empty when nothing fits.
 */
package org.braretec.chatModer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class ChatModTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // This completer is only attached to chatmod in ChatModer, so this guard matters only if
        // it is registered elsewhere.
        if (!command.getName().equalsIgnoreCase("chatmod")) return null;
        List<String> suggestions = new ArrayList<>();
        if (args.length == 1) {
            List<String> base = Arrays.asList("toggle", "status", "review", "notify", "whitelist", "model", "strict", "train", "stats", "logs");
            // An empty prefix matches every entry, so pressing tab after "/chatmod " lists all ten
            // subcommands.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            for (String s : base) if (s.startsWith(prefix)) suggestions.add(s);
            return suggestions;
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            String prefix = args[1].toLowerCase(Locale.ROOT);
            if (sub.equals("whitelist")) {
                for (String s : Arrays.asList("add", "remove")) if (s.startsWith(prefix)) suggestions.add(s);
                return suggestions;
            }
            if (sub.equals("model")) {
                // reload
                if ("reload".startsWith(prefix)) suggestions.add("reload");
                return suggestions;
            }
            if (sub.equals("logs")) {
                if ("export".startsWith(prefix)) suggestions.add("export");
                return suggestions;
            }
            if (sub.equals("review")) {
                // online players
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    String n = p.getName();
                    // Compared in lowercase but added with its real casing, so typing "st" offers
                    // "Steve".
                    if (n.toLowerCase(Locale.ROOT).startsWith(prefix)) suggestions.add(n);
                }
                return suggestions;
            }
            if (sub.equals("notify")) {
                for (String s : Arrays.asList("on","off")) if (s.startsWith(prefix)) suggestions.add(s);
                return suggestions;
            }
            if (sub.equals("strict")) {
                // Strict shares the single reload option with model.
                if ("reload".startsWith(prefix)) suggestions.add("reload");
                return suggestions;
            }
            if (sub.equals("train")) {
                // Typing "e" here yields only "export"; typing nothing yields all seven options.
                for (String s : Arrays.asList("add", "fromlog", "words", "contexts", "stats", "export", "capture")) if (s.startsWith(prefix)) suggestions.add(s);
                return suggestions;
            }
            if (sub.equals("stats")) {
                for (String s : Arrays.asList("reset")) if (s.startsWith(prefix)) suggestions.add(s);
                return suggestions;
            }
        }
        // stats reset <confirm>
        if (args.length == 3 && args[0].equalsIgnoreCase("stats") && args[1].equalsIgnoreCase("reset")) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            if ("confirm".startsWith(prefix)) suggestions.add("confirm");
            return suggestions;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            return suggestions; // no completions
        }
        // Unknown subcommands, third arguments other than stats reset, and anything past three
        // arguments fall through to an empty list.
        return suggestions;
    }
}
