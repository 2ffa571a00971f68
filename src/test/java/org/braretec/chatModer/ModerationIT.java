package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Chat lines typed at the stand-in server, through EventListener as ChatModer registers it. */
class ModerationIT {

    @Test
    void wordlistLineIsCancelledAndWarnedWhileCleanLineIsBroadcast() throws Exception {
        try (StandIn server = new StandIn("wordlist").start()) {
            server.send("join Alice", "chat Alice hello there", "chat Alice what the fuck");
            server.await("[to Alice] <Alice> hello there");
            server.await("[to Alice] §cYour message was flagged for profanity.");
            server.sync("Alice");
            assertFalse(server.since().stream().anyMatch(l -> l.contains("<Alice> what the fuck")));
        }
    }
}
