// Stand-in for the Bukkit server API: only the members that AIChatModer calls. Not the real Bukkit.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {
    }

    /** Removes the section-sign colour and format codes. */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
