package org.braretec.chatModer;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Runs the stand-in server on the packaged plugin jar in a scratch folder under target/it, and
 * types at its console as a person would.
 */
final class StandIn implements AutoCloseable {
    final File dir;
    private final List<String> lines = new ArrayList<>();
    private int mark;
    private Process process;
    private Writer console;

    StandIn(String name) throws IOException {
        dir = new File("target/it/" + name);
        if (dir.exists()) {
            try (var files = Files.walk(dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        dir.mkdirs();
    }

    /** A path in the plugin's data folder. */
    File data(String path) {
        return new File(dir, "plugins/AIChatModer/" + path);
    }

    /** Sets config.yml keys, in pairs of path and value, on top of the shipped config. */
    StandIn config(Object... pathsAndValues) throws IOException {
        File file = data("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("src/main/resources/config.yml"));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file);
        return this;
    }

    /** Starts the server, with the given options to its JVM. */
    StandIn start(String... javaOptions) throws IOException {
        mark = 0;
        lines.clear();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(javaOptions));
        String server = Bukkit.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        command.addAll(List.of("-jar", server, new File(System.getProperty("plugin.jar")).getAbsolutePath()));
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println(dir.getName() + " | " + line);
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("AI ChatModer plugin enabled!");
        return this;
    }

    /** Types lines at the console. */
    StandIn send(String... typed) throws IOException {
        for (String line : typed) {
            console.write(line + "\n");
        }
        console.flush();
        return this;
    }

    /** Later awaits and since() look only at lines printed from now on. */
    StandIn mark() {
        synchronized (lines) {
            mark = lines.size();
        }
        return this;
    }

    /** Waits for a line, printed since the mark, that contains the text, and returns it. */
    String await(String text) {
        long end = System.currentTimeMillis() + 30_000;
        synchronized (lines) {
            while (true) {
                for (String line : lines.subList(mark, lines.size())) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("No line with \"" + text + "\" in:\n" + String.join("\n", lines.subList(mark, lines.size())));
                }
                try {
                    lines.wait(Math.max(1, left));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The lines printed since the mark. */
    List<String> since() {
        synchronized (lines) {
            return new ArrayList<>(lines.subList(mark, lines.size()));
        }
    }

    /** Chats a clean line and waits for its broadcast, so every earlier chat line is done. */
    StandIn sync(String player) throws IOException {
        String line = "ping " + System.nanoTime();
        send("chat " + player + " " + line);
        await("[console] <" + player + "> " + line);
        return this;
    }

    /** Types stop and waits until the server has disabled the plugin and exited. */
    void stop() throws Exception {
        send("stop");
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            fail("The server did not stop");
        }
        await("[stop] server stopped");
    }

    @Override
    public void close() {
        if (process != null) {
            process.destroyForcibly();
        }
    }
}
