/*
 * Starts the stand-in Paper server with the compiled plug-in in a fresh data folder and speaks
 * console lines to it, as the README's start command does.
 */
package com.caltalin.market;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

abstract class StandInServer {
    @TempDir
    Path data;
    Console console;

    Path folder() {
        return data.resolve("plugins/ForgeMarket");
    }

    void start(boolean legacy) throws Exception {
        if (console != null) console.run("stop");
        console = new Console(Path.of("target/classes"), data, legacy);
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(console.run(line));
        return out.toString();
    }

    /** Alice opens Gems and lists 10 diamonds at 2.50; Bob joins with 100 credits. */
    String shop() throws Exception {
        start(false);
        String out = run("join Alice", "join Bob", "Alice hold DIAMOND 10", "Alice /fmarket mine", "Alice click 1",
                "Alice click 1 name=Gems", "Alice click 1", "Alice click 1 quantity=10 | price=2.50",
                "Alice click 3", "Alice click 1 open=true", "/fmarket credit Bob 100");
        assertTrue(out.contains("OPEN · OWNER"), out);
        return out;
    }

    static void contains(String out, String... texts) {
        for (String text : texts) assertTrue(out.contains(text), () -> "missing \"" + text + "\" in:\n" + out);
    }

    @AfterEach
    void stop() {
        if (console != null) console.run("stop");
    }
}
