package com.belredex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Launcher;

/**
 * Loads the plug-in on the stand-in server as the launcher does, with its data in dir, and
 * returns what each batch of lines printed.
 */
final class TestServer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Launcher launcher;
    private int mark;

    TestServer(File dir) throws Exception {
        // Autoflush, so each line's output reaches bytes as soon as it is printed.
        launcher = new Launcher(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    String run(String... lines) {
        for (String line : lines) launcher.execute(line);
        String all = bytes.toString(StandardCharsets.UTF_8);
        // mark is the length already returned, so each call gives only what its own lines printed.
        String out = all.substring(mark);
        mark = all.length();
        return out;
    }

    /** Whether a line of out is a message to the player that contains the text. */
    static boolean got(String out, String player, String text) {
        return out.lines().anyMatch(line -> line.startsWith("[to " + player + "] ") && line.contains(text));
    }
}
