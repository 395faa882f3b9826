/*
 * Implements native forms with the Paper dialog API (Minecraft 1.21.7 and later). show() builds a
 * multi-action dialog with the same layout as LegacyDialogUi and gives every button a one-use
 * custom click whose callback receives the player's entered values. registerEntry() adds the
 * pause-screen and Quick Actions entry at bootstrap, and its custom click opens the marketplace
 * through the open callback that Menus hands in.
 */
package com.caltalin.market;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.event.RegistryEvents;
import io.papermc.paper.registry.keys.DialogKeys;
import io.papermc.paper.registry.keys.tags.DialogTagKeys;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

final class PaperDialogUi implements DialogUi, Listener {
    /** Names both the registered entry dialog and the custom click its button sends. */
    private static final Key OPEN = Key.key("forgemarket", "open");
    /** Each button runs once, within the same five minutes that LegacyDialogUi allows. */
    private static final ClickCallback.Options ONCE = ClickCallback.Options.builder()
            .uses(1).lifetime(Duration.ofMinutes(5)).build();
    private final ForgeMarketPlugin plugin;
    private final Consumer<Player> open;

    PaperDialogUi(ForgeMarketPlugin plugin, Consumer<Player> open) {
        this.plugin = plugin;
        this.open = open;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Registers the entry dialog, titled in the configured language, and adds it to the pause
     * screen and Quick Actions tags.
     */
    static void registerEntry(BootstrapContext context) {
        Language language = Language.bootstrap(context.getDataDirectory(), context.getLogger()::warn);
        TypedKey<Dialog> entry = DialogKeys.create(OPEN);
        context.getLifecycleManager().registerEventHandler(RegistryEvents.DIALOG.compose(), event ->
                event.registry().register(entry, builder -> builder
                        .base(DialogBase.builder(Component.text(language.text("pause.title", "ForgeMarket")))
                                .canCloseWithEscape(true).build())
                        .type(DialogType.multiAction(List.of(ActionButton.create(
                                Component.text(language.text("pause.open", "Open the marketplace")), null, 200,
                                DialogAction.customClick(OPEN, null))), null, 1))));
        context.getLifecycleManager().registerEventHandler(LifecycleEvents.TAGS.postFlatten(RegistryKey.DIALOG), event -> {
            event.registrar().addToTag(DialogTagKeys.PAUSE_SCREEN_ADDITIONS, List.of(entry));
            event.registrar().addToTag(DialogTagKeys.QUICK_ACTIONS, List.of(entry));
        });
    }

    @EventHandler
    public void click(PlayerCustomClickEvent event) {
        if (event.getIdentifier().equals(OPEN) && event.getCommonConnection() instanceof PlayerGameConnection connection)
            open.accept(connection.getPlayer());
    }

    @Override
    public void show(Player player, Component title, List<Body> body, List<Input> inputs,
                     List<Button> buttons) {
        // Rows without an item render as plain text 400 wide; rows with an item render that item
        // with its tooltip.
        List<DialogBody> rows = body.stream().<DialogBody>map(b -> b.item() == null
                ? DialogBody.plainMessage(b.text(), 400)
                : DialogBody.item(b.item()).showTooltip(true).build()).toList();
        List<DialogInput> controls = inputs.stream().<DialogInput>map(i -> i.toggle()
                ? DialogInput.bool(i.key(), Component.text(i.label()))
                .initial(Boolean.parseBoolean(i.initial())).build()
                : DialogInput.text(i.key(), Component.text(i.label()))
                .initial(i.initial()).maxLength(i.maxLength()).build()).toList();
        List<ActionButton> actions = buttons.stream().map(button -> ActionButton.create(button.label(), null,
                button.width(), DialogAction.customClick((response, audience) -> {
                    if (audience instanceof Player clicker) button.callback().accept(response(response), clicker);
                }, ONCE))).toList();
        // Forms without inputs lay buttons out in two columns; any button closes the screen, and
        // the exit action adds a close button.
        player.showDialog(Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(title).canCloseWithEscape(true).pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE).body(rows).inputs(controls).build())
                .type(DialogType.multiAction(actions, ActionButton.create(
                        Component.text(plugin.tr("menu.close", "Close")), null, 300, null),
                        inputs.isEmpty() ? 2 : 1))));
    }

    private static Response response(DialogResponseView view) {
        return new Response() {
            @Override
            public String getText(String key) {
                return view.getText(key);
            }

            @Override
            public Boolean getBoolean(String key) {
                return view.getBoolean(key);
            }
        };
    }
}
