/*
 * Boots the marketplace plugin. It loads the message table, opens the SQLite-backed Market,
 * connects the wallet bridge, registers the menu listener and the /fmarket command, and closes
 * storage on shutdown. Every command goes through command(), which routes admin subcommands,
 * console usage, native-form submissions and player menu routes, and turns
 * IllegalArgumentException into a message for the sender. tr() and error() resolve text through
 * the current Language, which the language subcommand can replace at runtime. player() and
 * message() run work on a player's scheduler and send branded chat.
 */
package com.caltalin.market;

import com.caltalin.market.core.Market;
import com.caltalin.market.core.MarketException;
import com.caltalin.market.core.Money;
import com.caltalin.market.core.WalletBridge;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.sqlite.SQLiteJDBCLoader;

public final class ForgeMarketPlugin extends JavaPlugin {
    /**
     * Stays null when storage fails to open, because onEnable returns early; onDisable checks for
     * that.
     */
    private Market market;
    private Menus menus;

    private WalletBridge walletBridge;
    /**
     * Swapped as a single reference by the language subcommand, and only after the new table has
     * fully loaded.
     */
    private Language language;

    public String tr(String key, String fallback, Object... values) {
        return language.text(key, fallback, values);
    }

    /**
     * MarketException carries a message key, an English template and values, so it is rendered in
     * the current language. Any other IllegalArgumentException already holds final text, such as
     * the ones command() builds with tr().
     */
    public String error(IllegalArgumentException e) {
        return e instanceof MarketException m
                ? tr(m.key(), m.template(), m.values()) : e.getMessage();
    }

    public Market market() {
        return market;
    }

    public WalletBridge walletBridge() {
        return walletBridge;
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the settings read below are
        // present on a fresh install.
        saveDefaultConfig();
        language = Language.load(getDataFolder().toPath(), getConfig().getString("language", "en"),
                getLogger()::warning);
        try {
            // Market receives the edition flag, the shop and offer limits and the fee in basis
            // points; 10, 120 and 0 apply when the keys are missing.
            market = new Market(getDataFolder().toPath().resolve("market.sqlite"),
                    BuildEdition.premium(), getConfig().getInt("premium-shop-limit", 10),
                    getConfig().getInt("premium-offer-limit", 120),
                    getConfig().getInt("transaction-fee-basis-points", 0));
        } catch (Exception e) {
            // Nothing else can work without storage, so the plugin disables itself and never
            // creates the wallet bridge, the menus or the command.
            getLogger().severe("Cannot open market storage: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("SQLite JDBC " + SQLiteJDBCLoader.getVersion()
                + " loaded from the server library classpath.");
        walletBridge = VaultBridge.connect(this);
        menus = new Menus(this);
        getServer().getPluginManager().registerEvents(menus, this);
        // The command is registered through Paper's lifecycle registrar, which also adds the
        // aliases market and playershops.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, commands ->
                commands.registrar().register("fmarket", "ForgeMarket player shops",
                        List.of("market", "playershops"), new BasicCommand() {
                            @Override
                            public void execute(CommandSourceStack source, String[] args) {
                                command(source.getSender(), args);
                            }

                            @Override
                            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                                // Once the first word is language, every later position suggests
                                // the installed language codes; otherwise the fixed route list is
                                // offered at any position.
                                return args.length > 1 && args[0].equalsIgnoreCase("language")
                                        ? Language.available()
                                        : List.of("browse", "mine", "inbox", "wallet", "cart", "help", "language");
                            }
                        })
        );
        getLogger().info("ForgeMarket " + (BuildEdition.premium() ? "Premium" : "Free")
                + " ready. Pending inventory operations: " + market.recovery().size());
    }

    @Override
    public void onDisable() {
        // Menus drop their open sessions before storage closes; both fields may be null if
        // enabling stopped early.
        if (menus != null) menus.clear();
        if (market != null) {
            try {
                market.close();
            } catch (Exception e) {
                getLogger().severe("Storage close failed.");
            }
        }
    }

    /** Runs the task on the player's own scheduler while the plugin is enabled and the player is online. */
    public void player(Player p, Runnable task) {
        // The checks run when the task executes, not when it is queued, because the player may log
        // out or the plugin may disable in between. The null retired callback means nothing runs
        // if the player entity is removed first.
        p.getScheduler().run(this, ignored -> {
            if (isEnabled() && p.isOnline()) task.run();
        }, null);
    }

    public void message(Player p, String text) {
        // The brand prefix falls back to ForgeMarket when the config has none.
        p.sendMessage(Component.text(
                "[" + getConfig().getString("brand", "ForgeMarket") + "] " + text));
    }

    private void command(CommandSender sender, String[] args) {
        try {
            // The language branch is tested first because it has its own status output and accepts
            // any sender with admin permission, console included.
            if (args.length > 0 && args[0].equalsIgnoreCase("language")) {
                if (!sender.hasPermission("forgemarket.admin"))
                    throw new IllegalArgumentException(tr("language.denied", "You do not have administrator access."));
                // Anything other than exactly one known code falls through to the status line. For
                // example, /fmarket language fr with fr absent from the index lists the available
                // codes instead of failing.
                if (args.length == 2 && Language.available().contains(args[1])) {
                    // The new table is built before the config is saved and the field swapped, so
                    // later messages, including the confirmation below, use the new language.
                    Language next = Language.load(getDataFolder().toPath(), args[1], getLogger()::warning);
                    getConfig().set("language", args[1]);
                    saveConfig();
                    language = next;
                    sender.sendMessage(tr("language.changed",
                            "Menu language changed to {0}. Restart to update the pause and Quick Actions entry.",
                            language.code()));
                } else {
                    sender.sendMessage(tr("language.available",
                            "Language: {0}. Use /fmarket language <code>. Available: {1}",
                            language.code(), String.join(", ", Language.available())));
                }
                return;
            }
            // Admin subcommands match case-insensitively and run before the console check, so the
            // console can use them too.
            if (args.length > 0 && Set.of("credit", "recover", "resolve", "audit").contains(args[0].toLowerCase(Locale.ROOT))) {
                if (!sender.hasPermission("forgemarket.admin"))
                    throw new IllegalArgumentException(tr("m.42bb2ff41586a1", "You do not have administrator access."));
                switch (args[0].toLowerCase(Locale.ROOT)) {
                    case "credit" -> {
                        if (args.length != 3)
                            throw new IllegalArgumentException(tr("m.fed3af495f287a",
                                    "/fmarket credit <online-player> <amount>"));
                        // getPlayerExact needs the full name of a player who is online now. The
                        // UUID used below is taken from that live entity.
                        Player target = Bukkit.getPlayerExact(args[1]);
                        if (target == null)
                            throw new IllegalArgumentException(tr("m.4eb2e25476f17c",
                                    "That player must be online."));
                        // account() runs first so the target has a market record under its UUID
                        // and current name before grant() credits it, recording the granting
                        // sender's name.
                        market.account(target.getUniqueId().toString(), target.getName());
                        market.grant(sender.getName(), target.getUniqueId().toString(),
                                Money.parse(args[2]));
                        sender.sendMessage(tr("m.dfe73a80e161de",
                                "Credits granted and recorded."));
                    }
                    case "recover" -> sender.sendMessage(market.recovery().toString());
                    case "resolve" -> {
                        // The outcome word must match exactly and in lowercase; it becomes a
                        // boolean that is true for occurred.
                        if (args.length != 4 || !Set.of("occurred", "not-occurred").contains(args[3]))
                            throw new IllegalArgumentException(tr("m.827c3c4d865dc9",
                                    "After checking player inventory: /fmarket resolve <deposit|delivery|bank> <id> <occurred|not-occurred>"));
                        // Bank operations are settled through settleTransfer, always with its last
                        // argument true; every other kind name is passed to resolve() unchanged.
                        if (args[1].equals("bank"))
                            market.settleTransfer(sender.getName(), args[2], args[3].equals("occurred"), true);
                        else market.resolve(sender.getName(), args[1], args[2],
                                args[3].equals("occurred"));
                        sender.sendMessage(tr("m.8d0e1cca7f5dac", "Inventory operation resolved and audited."));
                    }
                    case "audit" -> sender.sendMessage(market.auditLog().toString());
                }
                return;
            }
            // Non-players that reach this point get the admin usage line, since every remaining
            // route opens a player menu.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(tr("m.3ec4e86888db29",
                        "/fmarket credit <player> <amount> | recover | resolve | audit"));
                return;
            }
            if (!p.hasPermission("forgemarket.use"))
                throw new IllegalArgumentException(tr("m.bc180847cd898a",
                        "You cannot use this marketplace."));
            // Native-form submissions arrive as _dialog commands. They go straight to the menus
            // and skip the account refresh and route switch below. Unlike the routes, this match
            // is case-sensitive.
            if (args.length > 0 && args[0].equals("_dialog")) {
                menus.submit(p, args);
                return;
            }
            // Refreshes the player's account with the current UUID and name before any menu reads
            // it.
            market.account(p.getUniqueId().toString(), p.getName());
            // With no arguments, and for any unknown word, the default case opens home.
            String route = args.length == 0 ? "home" : args[0].toLowerCase(Locale.ROOT);
            switch (route) {
                case "browse" -> menus.browse(p, "", "recent", null, 0, false);
                case "mine" -> menus.mine(p, 0);
                case "inbox" -> menus.inbox(p, 0);
                case "wallet" -> menus.wallet(p);
                case "cart" -> menus.cart(p);
                case "help" -> p.sendMessage(tr("m.a746dce8a25c7f",
                        "/fmarket opens native shops. Hold an item to list or restock. Purchase deliveries are claimed from Inbox. Credits are this plugin's separate wallet. Free and Premium are server editions, not player ranks."));
                default -> menus.home(p);
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(error(e));
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Market command failed", e);
            sender.sendMessage(tr("m.2db288aefda433",
                    "The operation could not complete. Ask staff to check the market log."));
        }
    }


}
