// Stand-in for the Bukkit server API: only the members that AIChatModer calls. Not the real Bukkit.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The keys of this section; with deep, also the dotted paths of every nested key. */
    Set<String> getKeys(boolean deep);
}
