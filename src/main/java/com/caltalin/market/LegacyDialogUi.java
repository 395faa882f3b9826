/*
 * Implements native forms by building dialog JSON, sending it through LegacyDialogSender and
 * matching the client's command-bridge reply to a per-player session. show() records a session
 * with a random token, a five-minute deadline, the input field specs and the buttons. It bakes the
 * token and button index into each button's command. submit() receives that command, checks token,
 * deadline and index, decodes the field values and runs the chosen button's callback at most once.
 */
package com.caltalin.market;

import com.caltalin.market.core.DialogFormCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class LegacyDialogUi implements DialogUi {
    /**
     * Created with the instance, so constructing this class fails with IllegalStateException when
     * the server lacks the reflective targets.
     */
    private final LegacyDialogSender sender = new LegacyDialogSender();
    private final ForgeMarketPlugin plugin;
    LegacyDialogUi(ForgeMarketPlugin plugin) {
        this.plugin = plugin;
        plugin.getLogger().info("Minecraft 1.21.6 native menu compatibility enabled. "
                + "Apply the internal-button spam exclusion in COMPATIBILITY.md.");
    }

    private record Session(UUID token, long expires, List<DialogFormCodec.Field> fields,
                           List<Button> buttons) {
    }

    /**
     * Holds one session per player, keyed by UUID. Showing a new form replaces the previous one,
     * so replies from older buttons stop matching.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    @Override
    public void clear(Player player) {
        sessions.remove(player.getUniqueId());
    }

    @Override
    public void clear() {
        sessions.clear();
    }

    /**
     * Takes alternating key and value arguments and expects an even count. Values that are not
     * JSON elements, booleans or numbers are cast to String.
     */
    private static JsonObject object(Object... pairs) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            String key = (String) pairs[i];
            if (value instanceof JsonElement json) result.add(key, json);
            else if (value instanceof Boolean bool) result.addProperty(key, bool);
            else if (value instanceof Number number) result.addProperty(key, number);
            else result.addProperty(key, (String) value);
        }
        return result;
    }

    private static JsonElement component(Component text) {
        return GsonComponentSerializer.gson().serializeToTree(text);
    }

    @Override
    public void show(Player player, Component title, List<Body> body, List<Input> inputs,
                     List<Button> buttons) {
        UUID token = UUID.randomUUID();
        List<DialogFormCodec.Field> fields = inputs.stream().map(input -> new DialogFormCodec.Field(
                input.key(), input.maxLength(), input.toggle())).toList();
        // 300_000_000_000 ns is 300 seconds, measured on the monotonic nanoTime clock. List.copyOf
        // keeps later changes to the caller's list from shifting button indexes.
        Session session = new Session(token, System.nanoTime() + 300_000_000_000L,
                fields, List.copyOf(buttons));
        JsonArray bodies = new JsonArray();
        JsonArray controls = new JsonArray();
        JsonArray actions = new JsonArray();
        // Rows without an item render as plain text 400 wide; rows with an item render that item
        // with its tooltip.
        for (Body b : body) bodies.add(b.item() == null ? object("type", "minecraft:plain_message",
                "contents", component(b.text()), "width", 400)
                : object("type", "minecraft:item", "item",
                Bukkit.getUnsafe().serializeItemAsJson(b.item()), "show_tooltip", true));
        // A toggle starts checked only when its initial text is "true", ignoring case; text inputs
        // carry their maximum length.
        for (Input i : inputs) controls.add(i.toggle()
                ? object("type", "minecraft:boolean", "key", i.key(), "label", i.label(),
                "initial", Boolean.parseBoolean(i.initial()))
                : object("type", "minecraft:text", "key", i.key(), "label", i.label(),
                "initial", i.initial(), "max_length", i.maxLength()));
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            String command = DialogFormCodec.template(token, i, fields);
            // With no inputs the command is fixed; with inputs the client fills the template with
            // the entered values before running it.
            JsonObject action = fields.isEmpty()
                    ? object("type", "run_command", "command", command)
                    : object("type", "minecraft:dynamic/run_command", "template", command);
            actions.add(object("label", component(button.label()), "width", button.width(),
                    "action", action));
        }
        // Forms without inputs lay buttons out in two columns. after_action close dismisses the
        // screen after any button, and the exit action adds a close button.
        JsonObject dialog = object("type", "minecraft:multi_action", "title", component(title),
                "can_close_with_escape", true, "pause", false, "after_action", "close",
                "body", bodies, "inputs", controls, "actions", actions,
                "columns", inputs.isEmpty() ? 2 : 1, "exit_action",
                object("label", plugin.tr("menu.close", "Close"), "width", 300));
        // Stored before sending so a reply can never arrive ahead of its session. On failure, the
        // two-argument remove deletes it only if no newer form has replaced it.
        sessions.put(player.getUniqueId(), session);
        try {
            sender.show(player, dialog);
        } catch (RuntimeException failure) {
            sessions.remove(player.getUniqueId(), session);
            throw failure;
        }
    }

    @Override
    public void submit(Player player, String[] args) {
        // Expects the route word, the token, the button index and at least one payload word.
        if (args.length < 4) return;
        Session session = sessions.get(player.getUniqueId());
        // Unknown, expired or mismatched tokens are ignored silently, which also drops replies
        // from a form that a newer one replaced.
        if (session == null || System.nanoTime() > session.expires()
                || !session.token().toString().equals(args[1])) return;
        int index;
        try {
            index = Integer.parseInt(args[2]);
        } catch (NumberFormatException ignored) {
            return;
        }
        if (index < 0 || index >= session.buttons().size()) return;
        // Payload words are rejoined with single spaces before being decoded against the session's
        // field specs.
        Map<String, String> values = DialogFormCodec.decode(session.token(), session.fields(),
                String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        // Only the first submission of a session runs its callback.
        if (!sessions.remove(player.getUniqueId(), session)) return;
        session.buttons().get(index).callback().accept(new Response() {
            @Override
            public String getText(String key) {
                return values.get(key);
            }

            @Override
            public Boolean getBoolean(String key) {
                // An absent key gives null rather than false, so callers can tell a missing toggle
                // from an unchecked one.
                return values.containsKey(key) ? Boolean.valueOf(values.get(key)) : null;
            }
        }, player);
    }
}
