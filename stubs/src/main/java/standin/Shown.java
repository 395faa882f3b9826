/*
 * Stand-in server: a dialog as a player sees it, whether it came from the Paper dialog API or as
 * Minecraft 1.21.6 dialog JSON. It prints as one line a row, and pressing a button hands the
 * entered values to the button's action: a Paper callback or custom click, or a command template
 * whose $(key) places are filled and run as the player.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.core.Holder;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;

public record Shown(String title, List<String> body, List<Input> inputs, List<Button> buttons) {
    public record Input(String key, String label, String initial, boolean toggle) {
    }

    /** command is the 1.21.6 command template, and null for a Paper dialog button. */
    public record Button(String label, String command, BiConsumer<CraftPlayer, Map<String, String>> press) {
    }

    public static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    public static String item(ItemStack item) {
        return "item " + item.getType() + " x" + item.getAmount()
                + (item.hasItemMeta() ? " \"" + plain(item.getItemMeta().displayName()) + "\"" : "");
    }

    public void print(String player, StandInServer server) {
        String prefix = "[" + player + "]   ";
        server.print("[" + player + "] == " + title + " ==");
        body.forEach(row -> row.lines().forEach(line -> server.print(prefix + line)));
        inputs.forEach(input -> server.print(prefix + "input " + input.key() + " \"" + input.label() + "\" = " + input.initial()));
        for (int i = 0; i < buttons.size(); i++) server.print(prefix + (i + 1) + ") " + buttons.get(i).label());
    }

    /** A Paper dialog, with its custom click actions. */
    public static Shown of(PaperDialog dialog) {
        List<String> body = new ArrayList<>();
        for (DialogBody row : dialog.base().body()) {
            if (row instanceof PlainMessageDialogBody message) body.add(plain(message.contents()));
            else if (row instanceof ItemDialogBody item) body.add(item(item.item()));
        }
        List<Input> inputs = new ArrayList<>();
        for (DialogInput input : dialog.base().inputs()) {
            if (input instanceof TextDialogInput text) inputs.add(new Input(text.key(), plain(text.label()), text.initial(), false));
            else if (input instanceof BooleanDialogInput bool) inputs.add(new Input(bool.key(), plain(bool.label()), Boolean.toString(bool.initial()), true));
        }
        List<Button> buttons = new ArrayList<>();
        MultiActionType type = (MultiActionType) dialog.type();
        List<ActionButton> all = new ArrayList<>(type.actions());
        if (type.exitAction() != null) all.add(type.exitAction());
        for (ActionButton button : all) buttons.add(new Button(plain(button.label()), null, press(button.action(), inputs)));
        return new Shown(plain(dialog.base().title()), body, inputs, buttons);
    }

    private static BiConsumer<CraftPlayer, Map<String, String>> press(DialogAction action, List<Input> inputs) {
        if (!(action instanceof DialogAction.CustomClickAction click)) return (player, values) -> { };
        if (click.callback() == null) return (player, values) -> player.server().customClick(player, click.id(), view(values, inputs));
        // A callback runs at most as often as its options allow; -1 is unlimited.
        int[] uses = {click.options().uses()};
        // Only the use count of the click options is kept here; their lifetime is never read, so a
        // callback in this stub lasts until its uses run out, while Paper also drops it once that
        // lifetime has passed.
        return (player, values) -> {
            if (uses[0] == 0) return;
            if (uses[0] > 0) uses[0]--;
            click.callback().accept(view(values, inputs), player);
        };
    }

    private static DialogResponseView view(Map<String, String> values, List<Input> inputs) {
        return new DialogResponseView() {
            private Input input(String key) {
                return inputs.stream().filter(i -> i.key().equals(key)).findFirst().orElse(null);
            }

            @Override
            public String getText(String key) {
                Input input = input(key);
                return input == null || input.toggle() ? null : values.get(key);
            }

            @Override
            public Boolean getBoolean(String key) {
                Input input = input(key);
                return input == null || !input.toggle() ? null : Boolean.valueOf(values.get(key));
            }
        };
    }

    private static String text(JsonElement json) {
        return plain(GsonComponentSerializer.gson().deserializeFromTree(json));
    }

    private static String type(JsonObject json) {
        return json.get("type").getAsString().replace("minecraft:", "");
    }

    /** Decodes 1.21.6 multi-action dialog JSON; anything else is an error result. */
    public static <T> DataResult<Holder<Shown>> decode(DynamicOps<T> ops, T input) {
        try {
            JsonObject json = ((JsonElement) input).getAsJsonObject();
            if (!type(json).equals("multi_action") || !json.has("title") || !json.has("actions"))
                return new DataResult<>(null, "Not a multi-action dialog: " + json);
            List<String> body = new ArrayList<>();
            // Minecraft dialog JSON may leave out body and inputs, but here either one missing
            // makes the loop throw, and the catch below turns the whole dialog into an error
            // result.
            for (JsonElement element : json.getAsJsonArray("body")) {
                JsonObject row = element.getAsJsonObject();
                if (type(row).equals("plain_message")) body.add(text(row.get("contents")));
                else if (type(row).equals("item")) {
                    JsonObject item = row.getAsJsonObject("item");
                    JsonObject components = item.getAsJsonObject("components");
                    body.add(item(new ItemStack(Material.valueOf(item.get("id").getAsString().replace("minecraft:", "").toUpperCase(Locale.ROOT)),
                            item.get("count").getAsInt(), components == null ? null
                            : GsonComponentSerializer.gson().deserializeFromTree(components.get("minecraft:custom_name")))));
                } else return new DataResult<>(null, "Unknown body row: " + row);
            }
            List<Input> inputs = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("inputs")) {
                JsonObject control = element.getAsJsonObject();
                // Minecraft lets a text or boolean input leave out initial (an empty text, or
                // false), but here a missing initial throws and fails the whole dialog. Every type
                // but boolean, such as a number range or single option, is read as a text input.
                inputs.add(new Input(control.get("key").getAsString(), text(control.get("label")),
                        control.get("initial").getAsString(), type(control).equals("boolean")));
            }
            List<Button> buttons = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("actions")) {
                // Only command actions are read. A button with no action, or with one that has
                // neither template nor command (such as opening a URL), throws here and fails the
                // whole dialog, while Minecraft accepts those buttons.
                JsonObject action = element.getAsJsonObject().getAsJsonObject("action");
                String command = action.has("template") ? action.get("template").getAsString() : action.get("command").getAsString();
                buttons.add(new Button(text(element.getAsJsonObject().get("label")), command, (player, values) -> {
                    String filled = command;
                    for (Map.Entry<String, String> value : values.entrySet())
                        filled = filled.replace("$(" + value.getKey() + ")", value.getValue());
                    player.server().dispatch(player, filled);
                }));
            }
            if (json.has("exit_action"))
                buttons.add(new Button(text(json.getAsJsonObject("exit_action").get("label")), null, (player, values) -> { }));
            return new DataResult<>(new Holder<>(new Shown(text(json.get("title")), body, inputs, buttons)), null);
        } catch (RuntimeException e) {
            return new DataResult<>(null, "Invalid dialog JSON: " + e.getMessage());
        }
    }
}
