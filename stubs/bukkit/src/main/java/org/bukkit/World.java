// Stand-in for the Bukkit server API: only the members that AIChatModer calls. Not the real Bukkit.
package org.bukkit;

public interface World {
    String getName();
}
