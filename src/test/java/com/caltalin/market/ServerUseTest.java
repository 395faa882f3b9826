/* Each use of the plug-in, run once on the stand-in server as a server owner and players would. */
package com.caltalin.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import standin.Shown;

class ServerUseTest extends StandInServer {
    @Test
    void startsAnswersItsAliasesAndStops() throws Exception {
        start(false);
        // Three command names open the same home, and the console prints the staff usage line for
        // each.
        String out = run("/fmarket", "/market", "/playershops", "stop");
        contains(out, "[ForgeMarket] INFO: ForgeMarket Free ready. Pending inventory operations: 0", "[server] stopped");
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of usage lines: 3.
        assertEquals(3, out.split("recover \\| resolve \\| audit", -1).length - 1, out);
        assertTrue(Files.exists(folder().resolve("config.yml")) && Files.exists(folder().resolve("lang/en.properties")));
        // After stop, the database file must remain and no market.sqlite-wal file may be left.
        assertTrue(Files.exists(folder().resolve("market.sqlite")) && !Files.exists(folder().resolve("market.sqlite-wal")));
    }

    @Test
    void storageThatCannotOpenDisablesThePlugin() throws Exception {
        // A directory at the database path cannot be opened as SQLite, so startup must log SEVERE
        // and leave the commands unregistered.
        Files.createDirectories(folder().resolve("market.sqlite"));
        start(false);
        String out = run("/fmarket");
        contains(out, "SEVERE: Cannot open market storage", "Unknown command: fmarket");
        assertFalse(out.contains("ready"), out);
    }

    @Test
    void pauseEntryOpensHomeOnceAndReadsOwnerText() throws Exception {
        start(false);
        // "pause" shows the entry dialog registered at bootstrap; its only button is number 1.
        contains(run("join Alice", "Alice pause"), "1) Open the marketplace");
        contains(run("Alice click 1"), "== ForgeMarket ==", "1) Discover items");
        // A second open within 300 ms is dropped.
        assertFalse(run("Alice quick", "Alice click 1").contains("Discover items"));
        var table = folder().resolve("lang/en.properties");
        // The pause entry is built at bootstrap, so the edited text shows only after the restart
        // below.
        Files.writeString(table, Files.readString(table).replace("pause.open=Open the marketplace", "pause.open=Shops"));
        start(false);
        contains(run("join Alice", "Alice pause"), "1) Shops");
    }

    @Test
    void homeHelpAndUnknownWords() throws Exception {
        start(false);
        contains(run("join Alice", "Alice /fmarket help"), "[Alice] chat: /fmarket opens native shops.");
        // An unknown word opens the home rather than an error; a new player's wallet reads 0.00.
        contains(run("Alice /market whatever"), "Wallet: 0.00 Credits", "8) Help & edition");
        contains(run("Alice click 8"), "== Welcome to your marketplace ==", "CREATE → STOCK → OPEN");
    }

    @Test
    void storefrontsAreCreatedConfiguredAndListed() throws Exception {
        start(false);
        // Submitting the create form with an empty name breaks the 1–40 character rule and shows
        // the check screen.
        contains(run("join Alice", "Alice /fmarket mine", "Alice click 1", "Alice click 1"),
                "== Check your choice ==", "Text must contain 1–40 characters");
        shop();
        // shop() restarts on the same data folder; "1 / 1" shows the refused attempt created
        // nothing.
        contains(run("Alice /fmarket mine"), "Owned shops: 1 / 1", "1) OPEN · Gems");
        // Form fields travel on the click line as name=value pairs separated by " | ".
        contains(run("Alice click 1", "Alice click 3", "Alice click 1 name=Gem Hall | theme=green | category=Ores"),
                "== Manage · Gem Hall ==");
        contains(run("Bob /fmarket", "Bob click 2"), "1) Gem Hall · Ores");
        contains(run("Bob click 1"), "Category: Ores", "Theme: GREEN", "1) Browse stock");
        // A second storefront is refused by the edition limit.
        contains(run("Alice /fmarket mine", "Alice click 2", "Alice click 1 name=More"), "Your edition allows 1 storefront(s).");
    }

    @Test
    void stockIsListedRepricedRestockedAndClosedToTheInbox() throws Exception {
        shop();
        // The 10 diamonds held in shop() were all listed, so listing again without a suitable item
        // in hand is refused.
        contains(run("Alice /fmarket mine", "Alice click 1", "Alice click 1"), "Hold an allowed item in your main hand.");
        contains(run("Alice /fmarket mine", "Alice click 1", "Alice click 2"), "1) diamond · 2.50 Credits · 10 left");
        // A price of 0 falls outside the range, as Money.parse("0") does in MoneyAndFormTest.
        contains(run("Alice click 1", "Alice click 2", "Alice click 1 price=0"), "Amount is outside the allowed range.");
        run("Alice /fmarket mine", "Alice click 1", "Alice click 2", "Alice click 1", "Alice click 2");
        contains(run("Alice click 1 price=3"), "3.00 Credits per item · Stock: 10");
        // Holding 5 more diamonds and restocking the same offer raises its stock from 10 to 15 at
        // the new price.
        contains(run("Alice hold DIAMOND 5", "Alice click 1", "Alice click 1"), "== Manage · Gems ==");
        contains(run("Alice click 2"), "diamond · 3.00 Credits · 15 left");
        // Closing the offer sends all 15 remaining diamonds to Alice's inbox.
        run("Alice click 1", "Alice click 3", "Alice click 1");
        contains(run("Alice /fmarket inbox"), "1) DIAMOND × 15");
    }

    @Test
    void discoverSearchesSortsComparesAndVisits() throws Exception {
        shop();
        // The query "gems" matches the shop name and finds its diamond offer.
        contains(run("Bob /fmarket browse", "Bob click 2", "Bob click 1 query=gems"), "== Discover · gems ==", "1) diamond · 2.50");
        // Each press of button 3 moves to the next sort order: price, then stock.
        contains(run("Bob click 3"), "sort price", "3) Sort: price");
        contains(run("Bob click 3"), "3) Sort: stock");
        contains(run("Bob click 1", "Bob click 2"), "== Discover · DIAMOND ==");
        contains(run("Bob click 1", "Bob click 3"), "== Gems ==");
    }

    @Test
    void purchaseCreditsTheSellerAndDeliversToTheInbox() throws Exception {
        shop();
        // 11 is more than the 10 in stock, so no quote is made.
        contains(run("Bob /fmarket browse", "Bob click 1", "Bob click 1 quantity=11"), "An offer is closed or has insufficient stock.");
        // 3 × 2.50 = 7.50, against the 100.00 Bob received in shop().
        contains(run("Bob /fmarket browse", "Bob click 1", "Bob click 1 quantity=3"), "Total: 7.50 Credits", "Wallet: 100.00 Credits");
        contains(run("Bob click 1"), "== Purchase complete ==", "Paid 7.50 Credits");
        // Alice receives the whole 7.50, so no fee is taken in this configuration.
        contains(run("Alice /fmarket wallet"), "Balance: 7.50 Credits");
        contains(run("Bob click 1", "Bob click 1", "Bob click 1"), "0 deliveries waiting.");
        contains(run("Bob inv"), "item DIAMOND x3");
        // 100.00 − 7.50 = 92.50.
        contains(run("Bob /fmarket wallet"), "Balance: 92.50 Credits", "Paid 7.50 Credits");
    }

    @Test
    void walletSendsCreditsToAnOnlinePlayer() throws Exception {
        shop();
        // Carol never joined, so the transfer is refused.
        contains(run("Bob /fmarket wallet", "Bob click 3", "Bob click 1 player=Carol | amount=1"), "That player must be online.");
        contains(run("Bob /fmarket wallet", "Bob click 3", "Bob click 1 player=Alice | amount=1.25"), "Send 1.25 Credits to Alice?");
        // 100.00 − 1.25 = 98.75 left for Bob.
        contains(run("Bob click 1"), "Balance: 98.75 Credits");
        contains(run("Alice /fmarket wallet"), "Balance: 1.25 Credits");
    }

    @Test
    void bankMovesBothBalancesHoldsAFailureAndStaffSettleItAfterRestart() throws Exception {
        start(false);
        // Alice has 50 in the server economy and moves 20 of it into her wallet.
        run("join Alice", "eco Alice 50", "Alice /fmarket wallet", "Alice click 1", "Alice click 1 amount=20");
        contains(run("Alice click 1"), "Balance: 20.00 Credits");
        // 50 − 20 = 30 left in the server economy.
        contains(run("eco Alice"), "Alice has 30.0 in the server economy");
        run("Alice /fmarket wallet", "Alice click 2", "Alice click 1 amount=5", "Alice click 1");
        // Withdrawing 5 from the wallet gives 30 + 5 = 35 in the bank and leaves 15 in the wallet.
        contains(run("eco Alice"), "Alice has 35.0");
        // 40 is more than the 35 in the bank, so the deposit fails and is held.
        run("Alice /fmarket wallet", "Alice click 1", "Alice click 1 amount=40");
        contains(run("Alice click 1"), "is held for staff review");
        // The restart keeps the same data folder, so the held transfer survives it.
        start(false);
        String recovery = run("/fmarket recover");
        contains(recovery, "Pending inventory operations: 1", "kind=bank", "direction=DEPOSIT", "state=REVIEW");
        // The regex extracts the id that follows "kind=bank, id=" in the recovery listing.
        String id = recovery.replaceAll("(?s).*kind=bank, id=([^,]+),.*", "$1");
        // Resolving as not-occurred credits nothing, so the wallet stays at 20 − 5 = 15.00.
        contains(run("/fmarket resolve bank " + id + " not-occurred"), "Inventory operation resolved and audited.");
        // After resolving, recover prints an empty list.
        contains(run("/fmarket recover", "join Alice", "Alice /fmarket wallet"), "[console] []", "Balance: 15.00 Credits");
    }

    @Test
    void premiumFeaturesAnswerWithTheNotice() throws Exception {
        shop();
        contains(run("Bob /fmarket cart"), "chat: This server runs ForgeMarket Free.");
        contains(run("Bob /fmarket", "Bob click 7"), "== Check your choice ==", "upgrade the server to Premium");
        String offer = run("Bob /fmarket browse", "Bob click 1");
        // The Free edition's offer screen has no basket button.
        assertFalse(offer.contains("Add to basket"), offer);
    }

    @Test
    void staffCommandsNeedAdminAndAreAudited() throws Exception {
        shop();
        // Bob is not an operator, so he is refused.
        contains(run("Bob /fmarket credit Bob 5", "Bob /fmarket audit"), "[Bob] chat: You do not have administrator access.");
        // Even on the console, a grant needs the target player online.
        contains(run("/fmarket credit Carol 5"), "[console] That player must be online.");
        // A resolve without an outcome answers with guidance instead of acting.
        contains(run("/fmarket resolve bank x"), "After checking player inventory");
        contains(run("op Bob", "Bob /fmarket credit Alice 5"), "[Bob] chat: Credits granted and recorded.");
        // The audit log holds this grant and the shop configuration made in shop().
        contains(run("/fmarket audit"), "action=admin-credit", "action=shop-configure");
    }

    @Test
    void languageStatusSwitchSuggestionsAndOwnerEdits() throws Exception {
        start(false);
        // fr has no table, so the console gets the status line and the available codes instead of
        // a switch.
        contains(run("/fmarket language fr"), "[console] Language: en. Use /fmarket language <code>. Available: en");
        // Tab completion offers the available language codes.
        contains(run("join Alice", "Alice tab /fmarket language "), "[Alice] suggestions: en");
        contains(run("Alice /fmarket language en"), "[Alice] chat: You do not have administrator access.");
        var table = folder().resolve("lang/en.properties");
        // The edit shows up only after the switch reloads the table, as the "Leave" button below
        // shows.
        Files.writeString(table, Files.readString(table).replace("menu.close=Close", "menu.close=Leave"));
        contains(run("/fmarket language en"), "Menu language changed to en.");
        contains(run("Alice /fmarket"), "9) Leave");
        // Switching writes the chosen code into config.yml.
        contains(Files.readString(folder().resolve("config.yml")), "language: en");
    }

    @Test
    void staleAndDepartedScreensDoNothing() throws Exception {
        start(false);
        run("join Alice", "Alice /fmarket");
        // The home dialog is captured before the wallet replaces it, so its button can be pressed
        // later.
        Shown home = console.dialog("Alice");
        CraftPlayer alice = console.server().getPlayerExact("Alice");
        run("Alice /fmarket wallet");
        // Pressing a button on a screen that was replaced produces no output at all.
        home.buttons().get(2).press().accept(alice, Map.of());
        assertEquals("", run(""));
        run("quit Alice", "join Alice");
        // After a rejoin, the old screen is pressed with the new player object and still does
        // nothing.
        home.buttons().get(2).press().accept(console.server().getPlayerExact("Alice"), Map.of());
        assertEquals("", run(""));
    }

    @Test
    void legacyMenusRunThroughTheCommandBridge() throws Exception {
        start(true);
        contains(run("join Alice", "Alice /fmarket mine"), "native menu compatibility enabled", "== My storefronts ==");
        run("Alice click 1");
        // The bridge command reads "fmarket _dialog <token> …", so the third word is the form
        // token.
        String token = console.dialog("Alice").buttons().get(0).command().split(" ")[2];
        // A command with an unknown token is ignored silently.
        assertEquals("", run("Alice /fmarket _dialog " + java.util.UUID.randomUUID() + " 0 ~x~"));
        // Wrapping the token in tildes inside a value adds a field boundary, so decoding finds the
        // wrong field count and refuses.
        String refused = run("Alice click 1 name=A~" + token + "~B");
        contains(refused, "Invalid dialog field count.");
        assertFalse(refused.contains("Manage"), refused);
        contains(run("Alice /fmarket mine", "Alice click 1", "Alice click 1 name=Gems"), "== Manage · Gems ==", "1) List held item");
    }
}
