// Stand-in for the Bukkit server API: only the members that AIChatModer calls. Not the real Bukkit.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired off the main thread for each chat line; a cancelled line is not broadcast. */
public class AsyncPlayerChatEvent {
    private final Player player;
    private final String message;
    private volatile boolean cancelled;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
