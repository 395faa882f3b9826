/*
 * Stand-in server console: starts the stand-in Paper server with one plug-in and reads one line a
 * step (see the README). run() returns what a line printed, so tests speak the same lines.
 *
 *   java -jar paper-standin-server.jar [--1.21.6] [--data DIR] <plugin jar or classes folder>
 */
package standin;

import io.papermc.paper.registry.keys.tags.DialogTagKeys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private final StandInServer server;
    private boolean stopped;

    public Console(Path plugin, Path data, boolean legacy) throws Exception {
        server = new StandInServer(data, legacy);
        server.load(plugin);
        server.tick();
    }

    public static void main(String[] args) throws Exception {
        boolean legacy = false;
        Path data = Path.of("run");
        Path plugin = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--1.21.6")) legacy = true;
            else if (args[i].equals("--data")) data = Path.of(args[++i]);
            else plugin = Path.of(args[i]);
        }
        if (plugin == null) {
            System.err.println("Usage: java -jar paper-standin-server.jar [--1.21.6] [--data DIR] <plugin jar or classes folder>");
            System.exit(2);
        }
        Console console = new Console(plugin, data, legacy);
        System.out.print(console.run(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Lines are read until a stop line runs or input ends; if input ends first, a stop line is
        // still run, so the server is always stopped.
        for (String line; !console.stopped && (line = in.readLine()) != null; ) System.out.print(console.run(line));
        if (!console.stopped) System.out.print(console.run("stop"));
    }

    public StandInServer server() {
        return server;
    }

    /** The dialog a player has open, or null. */
    public Shown dialog(String player) {
        CraftPlayer online = server.getPlayerExact(player);
        return online == null ? null : online.openDialog();
    }

    /** Runs one console line and returns everything printed since the previous call. */
    public String run(String line) {
        String[] words = line.strip().split("\\s+");
        // Blank lines, lines starting with "#" and every line after a stop skip the step and the
        // tick, but still return pending output.
        if (!stopped && !line.isBlank() && !line.startsWith("#")) {
            try {
                step(line.stripLeading(), words);
            } catch (RuntimeException e) {
                server.print("[console] " + e.getMessage());
            }
            server.tick();
        }
        return server.drain();
    }

    private void step(String line, String[] words) {
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "op" -> server.op(words[1]);
            case "quit" -> server.quit(player(words[1]));
            case "stop" -> {
                server.stop();
                stopped = true;
                server.print("[server] stopped");
            }
            case "eco" -> {
                if (words.length > 2) server.economy().setBalance(CraftPlayer.uuid(words[1]), Double.parseDouble(words[2]));
                server.print("[console] " + words[1] + " has " + server.economy().getBalance(
                        server.getOfflinePlayer(CraftPlayer.uuid(words[1]))) + " in the server economy");
            }
            default -> {
                if (line.startsWith("/")) server.dispatch(server.console(), line.substring(1));
                else act(player(words[0]), line.substring(words[0].length()).stripLeading(), words);
            }
        }
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void act(CraftPlayer player, String rest, String[] words) {
        String name = player.getName();
        if (rest.startsWith("/")) {
            server.dispatch(player, rest.substring(1));
            return;
        }
        switch (words[1]) {
            case "click" -> click(player, Integer.parseInt(words[2]), String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
            case "close" -> {
                player.closeDialog();
                server.print("[" + name + "] closed the dialog");
            }
            case "pause" -> server.showTag(player, DialogTagKeys.PAUSE_SCREEN_ADDITIONS);
            case "quick" -> server.showTag(player, DialogTagKeys.QUICK_ACTIONS);
            case "hold" -> {
                String title = String.join(" ", Arrays.copyOfRange(words, 4, words.length));
                player.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3]),
                        title.isEmpty() ? null : Component.text(title)));
                server.print("[" + name + "] holds " + Shown.item(player.getInventory().getItemInMainHand()));
            }
            case "inv" -> player.printInventory();
            case "tab" -> server.print("[" + name + "] suggestions: "
                    + String.join(", ", server.suggest(player, rest.substring(3).stripLeading().substring(1))));
            default -> throw new IllegalArgumentException("Unknown line: " + name + " " + rest);
        }
    }

    /** Presses button n (from 1); inputs not named keep their initial value, and the dialog closes first. */
    private void click(CraftPlayer player, int number, String entered) {
        Shown dialog = player.openDialog();
        // Buttons count from 1, so with two buttons "click 3" only prints that there is no such
        // button.
        if (dialog == null || number < 1 || number > dialog.buttons().size()) {
            server.print("[" + player.getName() + "] no button " + number + " to press");
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        dialog.inputs().forEach(input -> values.put(input.key(), input.initial()));
        if (!entered.isBlank()) {
            // Entered pairs are split on " | " and then at the first '=', so "note=a=b" sets note
            // to "a=b"; a pair with no '=' throws, and run() prints that error.
            for (String pair : entered.split(" \\| ")) {
                int equals = pair.indexOf('=');
                values.put(pair.substring(0, equals).strip(), pair.substring(equals + 1));
            }
        }
        player.closeDialog();
        dialog.buttons().get(number - 1).press().accept(player, values);
    }
}
