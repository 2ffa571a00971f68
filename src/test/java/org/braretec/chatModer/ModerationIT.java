/*
 * Checks what moderation does to typed lines: whether a line is broadcast, cancelled, warned,
 * muted, banned or kicked. It also checks what staff, the console and a webhook receive, and what
 * lands in the flag log file or the SQLite table. Each test builds a StandIn with any config
 * overrides, sends joins and chat lines, and waits for the expected output. assertNotBroadcast
 * then scans the captured output for the rendered chat line.
 */
package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Chat lines typed at the stand-in server, through EventListener as ChatModer registers it. */
class ModerationIT {

    /**
     * A broadcast line renders as '<name> text', so any output line ending in '> ' plus the text
     * means the line went out.
     */
    private static void assertNotBroadcast(StandIn server, String line) {
        assertFalse(server.since().stream().anyMatch(l -> l.endsWith("> " + line)), line + " was broadcast");
    }

    @Test
    void wordlistLineIsCancelledAndWarnedWhileCleanLineIsBroadcast() throws Exception {
        try (StandIn server = new StandIn("wordlist").start()) {
            // Colour codes and zero-width characters do not hide a word.
            server.send("join Alice", "chat Alice hello there", "chat Alice what the fuck", "chat Alice §csh\u200Bit");
            server.await("[to Alice] <Alice> hello there");
            server.await("[to Alice] §cYour message was flagged for profanity.");
            // The console log shows the message with the colour code gone but the zero-width
            // character kept, at score 0.80.
            server.await("[console] [ChatModer] Alice flagged for profanity (0.80): sh\u200Bit");
            server.sync("Alice");
            assertNotBroadcast(server, "what the fuck");
        }
    }

    @Test
    void heuristicCategoriesGetTheirConfiguredPunishments() throws Exception {
        try (StandIn server = new StandIn("heuristics").start()) {
            server.send("join Alice", "join Carl", "join Dana", "join Eve", "join Bob");
            // Each player sends one line of a different category, so every punishment is seen on
            // its own: 'kys' for harassment, 'send nudes' for sexual, a web address for spam and
            // the last line for hate.
            server.send("chat Carl kys", "chat Dana send nudes", "chat Eve visit www.example.com", "chat Alice i hate muslim people");
            // With the default punishments, harassment mutes for 600 seconds, sexual warns, spam
            // is blocked and logged, and hate kicks.
            server.await("[to Carl] §cYou have been temporarily muted for 600 seconds due to harassment.");
            server.await("[to Dana] §cYour message was flagged for sexual.");
            server.await("[console] [ChatModer] Eve flagged for spam");
            server.await("[kick Alice] §cYou were kicked for violating chat rules (hate).");
            server.sync("Bob");
            for (String line : List.of("kys", "send nudes", "visit www.example.com", "i hate muslim people")) {
                assertNotBroadcast(server, line);
            }
            // No message starting with a colour code reaches the spam sender, so block gives the
            // player no feedback.
            assertFalse(server.since().stream().anyMatch(l -> l.startsWith("[to Eve] §")), "block does nothing but cancel");
        }
    }

    @Test
    void tempbanAndExecuteActions() throws Exception {
        try (StandIn server = new StandIn("actions")
                .config("punishments.harassment", "tempban:1h", "punishments.sexual", "execute:say {player} {category}",
                        "punishments.spam", "tempmute:5M").start()) {
            // The line of twelve repeated letters is the spam trigger for the mute checked below.
            server.send("join Carl", "join Dana", "chat Carl kys", "chat Dana send nudes", "chat Carl aaaaaaaaaaaa");
            // '1h' becomes 3600 seconds.
            server.await("[to Carl] §cYou have been temporarily banned for 3600 seconds due to harassment.");
            // A duration that does not parse falls back to one minute.
            server.await("[to Carl] §cYou have been temporarily muted for 60 seconds due to spam.");
            // {player} and {category} are filled in before the command runs as the console.
            server.await("[dispatch CONSOLE] say Dana sexual");
        }
    }

    @Test
    void strictBlockListTakesInlineAndFilePatternsAndReloads() throws Exception {
        StandIn server = new StandIn("strict");
        // The data folder is created first, so strict.txt exists before the plugin reads it at
        // start.
        server.data("").mkdirs();
        Files.writeString(server.data("strict.txt").toPath(), "# one regex a line\nfoo+bar\n");
        server.config("moderation.strict_block.enabled", true, "moderation.strict_block.patterns", List.of("\\bbl[a4]h\\b"),
                "moderation.strict_block.wordlist_file", "strict.txt", "moderation.strict_block.category", "spam",
                "moderation.strict_block.action", "warn");
        try (server) {
            server.start().send("join Alice", "chat Alice bl4h", "chat Alice fooooobar", "chat Alice zorp");
            // The inline pattern allows '4' for 'a' between word boundaries, so 'bl4h' is flagged
            // with the configured spam category and score 1.00; 'foo+bar' from the file matches
            // 'fooooobar' because 'o+' takes the repeated o's.
            server.await("[console] [ChatModer] Alice flagged for spam (1.00): bl4h");
            server.await("[console] [ChatModer] Alice flagged for spam (1.00): fooooobar");
            // 'zorp' is not yet a pattern, so it is broadcast.
            server.await("[console] <Alice> zorp");
            // Appending to the file and running strict reload blocks 'zorp' without a restart; the
            // warn action sends the player the flagged message.
            Files.writeString(server.data("strict.txt").toPath(), "zorp\n", java.nio.file.StandardOpenOption.APPEND);
            server.send("cmd console chatmod strict reload");
            server.await("[console] §aStrict-block patterns reloaded from config.");
            server.mark().send("chat Alice zorp");
            server.await("[to Alice] §cYour message was flagged for spam.");
            server.sync("Alice");
            assertNotBroadcast(server, "zorp");
        }
    }

    @Test
    void longGermanLineIsKickedForLanguageWhileEnglishPasses() throws Exception {
        try (StandIn server = new StandIn("language").start()) {
            // The first line has three words, under the five LangDetectorService needs, so it is
            // never judged. The English line has nine words and passes. The German line has eight
            // and is kicked; tokenize keeps 'für' as one word because 'ü' is a letter.
            server.send("join Alice", "chat Alice good game all", "chat Alice do you want to play a round with me",
                    "chat Alice ich habe heute leider keine zeit für dich");
            server.await("[console] <Alice> good game all");
            server.await("[console] <Alice> do you want to play a round with me");
            server.await("[kick Alice] §cYou were kicked for violating chat rules (language).");
            assertNotBroadcast(server, "ich habe heute leider keine zeit für dich");
        }
    }

    @Test
    void repeatedFlaggedLineIsCancelledFromTheCache() throws Exception {
        try (StandIn server = new StandIn("cache").start()) {
            // The second line differs only by a double space, which normalize collapses, so it is
            // cancelled from the cache: two flag replies and one cache hit.
            server.send("join Alice", "chat Alice what the fuck", "chat Alice what  the fuck");
            server.sync("Alice");
            assertEquals(2, server.since().stream().filter(l -> l.startsWith("[to Alice] §cYour message was flagged")).count());
            assertNotBroadcast(server, "what  the fuck");
            server.send("cmd console chatmod status");
            server.await("[console] §eCache hits: §f1");
        }
    }

    @Test
    void bypassPlayerChatsUnhindered() throws Exception {
        try (StandIn server = new StandIn("bypass").start()) {
            // chatmod.bypass lets the profanity through with no flag output at all.
            server.send("join Alice", "perm Alice chatmod.bypass", "chat Alice what the fuck");
            server.await("[console] <Alice> what the fuck");
            assertFalse(server.since().stream().anyMatch(l -> l.contains("flagged")));
        }
    }

    @Test
    void staffNotificationsFollowEachPlayersChoiceAcrossRestarts() throws Exception {
        try (StandIn server = new StandIn("notify").start()) {
            server.send("join Alice", "join Bob", "perm Bob chatmod.review", "chat Alice what the fuck");
            server.await("[to Bob] §6[ChatModer] §eAlice §7flagged for §cprofanity §7(§b0.80§7): §fwhat the fuck");
            server.await("[console] [ChatModer] Alice flagged for profanity (0.80): what the fuck");
            // The off choice must survive stop and start: after the restart the console still logs
            // the flag, but the staff player gets no notice.
            server.send("cmd Bob chatmod notify off");
            server.await("[to Bob] §eNotifications: §cOFF");
            server.stop();
            server.start().send("join Alice", "join Bob", "perm Bob chatmod.review", "chat Alice shit");
            server.await("[console] [ChatModer] Alice flagged for profanity (0.80): shit");
            assertFalse(server.since().stream().anyMatch(l -> l.startsWith("[to Bob] §6[ChatModer]")));
        }
    }

    @Test
    void discordWebhookReceivesTheFlagAsJson() throws Exception {
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(10);
        // Port 0 takes a free port on the loopback address.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records method, content type and body, then answers 204 with -1, which means
        // no response body.
        receiver.createContext("/hook", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            bodies.add(exchange.getRequestMethod() + " " + type + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try (StandIn server = new StandIn("webhook").config("webhooks.discord.enabled", true,
                "webhooks.discord.url", "http://localhost:" + receiver.getAddress().getPort() + "/hook").start()) {
            server.send("join Alice", "chat Alice what the fuck");
            // poll waits up to 30 seconds for the request to arrive.
            String body = bodies.poll(30, TimeUnit.SECONDS);
            assertTrue(body.startsWith("POST application/json {"), body);
            // The JSON starts at the first '{', after the method and content type; its content
            // field carries the same text as the console flag line.
            String content = JsonParser.parseString(body.substring(body.indexOf('{'))).getAsJsonObject().get("content").getAsString();
            assertEquals("[ChatModer] Alice flagged for profanity (0.80): what the fuck", content);
        } finally {
            // finally stops the receiver even when the test fails.
            receiver.stop(0);
        }
    }

    @Test
    void flagLogFileIsReviewedAndExported() throws Exception {
        // The log is UTF-8 also where the JVM's default charset is not.
        try (StandIn server = new StandIn("flaglog").start("-Dfile.encoding=ISO-8859-1")) {
            server.send("join Alice", "chat Alice what the fuck, café");
            server.sync("Alice");
            List<String> log = Files.readAllLines(server.data("logs/flags.log").toPath());
            // Each log line is one JSON object; the first holds the message exactly as typed, the
            // category and the warn action taken.
            JsonObject first = JsonParser.parseString(log.get(0)).getAsJsonObject();
            assertEquals("what the fuck, café", first.get("message").getAsString());
            assertEquals("profanity", first.get("category").getAsString());
            assertEquals("warn", first.get("action_taken").getAsString());
            server.send("cmd console chatmod review Alice");
            // Review prints the entry's timestamp in brackets, followed by category, action, regex
            // score and message.
            server.await("[console] §7[" + first.get("timestamp").getAsLong() + "] §cprofanity §7action=§fwarn §7regex=§f0.80 §7msg=§fwhat the fuck, café");
            server.send("cmd console chatmod logs export");
            // The greedy pattern cuts everything up to the last ': ', leaving a path relative to
            // the server directory that ends in a number.
            String exported = server.await("[console] §aExported logs to: ").replaceAll(".*: ", "");
            assertTrue(exported.matches("plugins/AIChatModer/logs/flags-export-\\d+\\.log"), exported);
            // The export's first line must equal the log's first line.
            assertEquals(log.get(0), Files.readAllLines(new File(server.dir, exported).toPath()).get(0));
        }
    }

    @Test
    void flagLogRowsGoToSqliteAndReviewReadsThem() throws Exception {
        try (StandIn server = new StandIn("flagdb").config("logging.save_to_db", true).start()) {
            server.send("join Alice", "chat Alice what the fuck");
            server.sync("Alice");
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.data("chatmoder.db"));
                 ResultSet rs = db.createStatement().executeQuery("SELECT action_taken, ai_scores FROM flags WHERE message = 'what the fuck'")) {
                assertTrue(rs.next());
                assertEquals("warn", rs.getString(1));
                assertEquals(0.8, JsonParser.parseString(rs.getString(2)).getAsJsonObject().get("profanity").getAsDouble(), 0.001);
            }
            server.send("cmd console chatmod review Alice");
            // A review drawn from the database shows the category 'unknown', while the action and
            // regex score match the file-log form; the timestamp is left out of the match.
            server.await("§cunknown §7action=§fwarn §7regex=§f0.80 §7msg=§fwhat the fuck");
        }
    }
}
