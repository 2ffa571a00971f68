// Stand-in for the Bukkit server API: only the members that AIChatModer calls. Not the real Bukkit.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
