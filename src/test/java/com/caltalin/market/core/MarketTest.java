/* The market's purchase, stock, delivery, bank transfer and restart recovery rules on a real SQLite file. */
package com.caltalin.market.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketTest {
    @TempDir
    Path dir;
    Market market;

    Market open(int feeBps) throws Exception {
        // Closing before reopening the same file lets a second open() act as a restart.
        if (market != null) market.close();
        market = new Market(dir.resolve("market.sqlite"), false, 10, 120, feeBps);
        return market;
    }

    /** Seller owns an open shop with one offer of the given stock and price; buyer holds 100.00. */
    long offer(int stock, long price) throws Exception {
        market.account("seller", "Seller");
        market.account("buyer", "Buyer");
        // 10_000 cents is 100.00.
        market.grant("staff", "buyer", 10_000);
        long shop = market.createShop("seller", "Gems");
        market.configure("seller", shop, "Gems", "", "Ores", "AQUA", true);
        var deposit = market.prepareDeposit("seller", shop, null, "diamond", "DIAMOND", new byte[] {1}, price, stock);
        // A deposit takes two steps: prepare, then finish with success, which puts the stock on
        // the offer.
        market.finishDeposit(deposit.id(), "seller", true);
        return deposit.offer();
    }

    Market.Line line(long offer, int quantity) {
        var o = market.offer(offer);
        // A line pins the offer's current revision and price, so any later change makes it stale.
        return new Market.Line(offer, quantity, o.revision(), o.price());
    }

    @AfterEach
    void close() throws Exception {
        market.close();
    }

    @Test
    void purchaseChargesOnceAndCreditsTheSellerLessTheFlooredFee() throws Exception {
        open(250);
        long offer = offer(10, 999);
        var quote = market.quote("buyer", List.of(line(offer, 1)), "");
        // The fee is 999 × 250 / 10000 = 24.975, floored to 24; buying with the same quote again
        // returns the same receipt and charges nothing more.
        assertEquals(new Market.Receipt(quote.id(), 999, 24), market.purchase("buyer", quote));
        assertEquals(new Market.Receipt(quote.id(), 999, 24), market.purchase("buyer", quote));
        // The seller gets 999 − 24 = 975, and the buyer keeps 10,000 − 999 = 9,001.
        assertEquals(975, market.balance("seller"));
        assertEquals(9_001, market.balance("buyer"));
        assertEquals(9, market.offer(offer).stock());
        assertEquals(1, market.inbox("buyer").getFirst().quantity());
        // The quote belongs to the buyer, so the seller cannot use it.
        assertThrows(MarketException.class, () -> market.purchase("seller", quote));
        // A fee of 2501 basis points is refused when the market is built.
        assertThrows(MarketException.class, () -> new Market(dir.resolve("x.sqlite"), false, 1, 1, 2501));
    }

    @Test
    void quotesRefuseOwnStockShortStockStalePricesClosedShopsAndBaskets() throws Exception {
        open(0);
        long offer = offer(5, 100);
        // A seller cannot quote their own stock.
        assertThrows(MarketException.class, () -> market.quote("seller", List.of(line(offer, 1)), ""));
        // 6 is more than the 5 in stock.
        assertThrows(MarketException.class, () -> market.quote("buyer", List.of(line(offer, 6)), ""));
        // The same offer twice in one basket is refused.
        assertThrows(MarketException.class, () -> market.quote("buyer", List.of(line(offer, 1), line(offer, 1)), ""));
        var quote = market.quote("buyer", List.of(line(offer, 2)), "");
        market.changePrice("seller", offer, 150);
        // The price change after the quote makes the purchase fail with this key.
        assertEquals("m.a1b18aadfc8d7e", assertThrows(MarketException.class, () -> market.purchase("buyer", quote)).key());
        // Configuring with open=false closes the shop, so new quotes are refused.
        market.configure("seller", market.offer(offer).shop(), "Gems", "", "Ores", "AQUA", false);
        assertThrows(MarketException.class, () -> market.quote("buyer", List.of(line(offer, 1)), ""));
        // Only the owner can reprice.
        assertThrows(MarketException.class, () -> market.changePrice("buyer", offer, 1));
    }

    @Test
    void freeLimitsOneShopTwelveOffersAndExactRestocks() throws Exception {
        open(0);
        long offer = offer(5, 100);
        long shop = market.offer(offer).shop();
        // The Free limit is one shop.
        assertThrows(MarketException.class, () -> market.createShop("seller", "More"));
        // A quantity of 2305 is over the same bound that Money.multiply enforces in
        // MoneyAndFormTest.
        assertThrows(MarketException.class, () -> market.prepareDeposit("seller", shop, offer, "diamond", "DIAMOND", new byte[] {1}, 100, 2305));
        assertThrows(MarketException.class, () -> market.prepareDeposit("buyer", shop, offer, "diamond", "DIAMOND", new byte[] {1}, 100, 1));
        // A restock must carry the exact item bytes of the offer; {2} differs from {1}.
        assertThrows(MarketException.class, () -> market.prepareDeposit("seller", shop, offer, "diamond", "DIAMOND", new byte[] {2}, 100, 1));
        // Offers 2 to 12 fill the shop to twelve, so a thirteenth is refused.
        for (int i = 2; i <= 12; i++) market.prepareDeposit("seller", shop, null, "item " + i, "STONE", new byte[] {(byte) i}, 100, 1);
        assertThrows(MarketException.class, () -> market.prepareDeposit("seller", shop, null, "item 13", "STONE", new byte[] {13}, 100, 1));
        // Adding team members is refused in the Free edition.
        assertThrows(MarketException.class, () -> market.team("seller", shop, "buyer", "STOCK"));
    }

    @Test
    void claimsTakeOneStackAndClosingReturnsStockToTheOwner() throws Exception {
        open(0);
        long offer = offer(150, 100);
        // Closing returns all 150 items to the seller's inbox as one parcel.
        market.closeOffer("seller", offer);
        long parcel = market.inbox("seller").getFirst().id();
        assertThrows(MarketException.class, () -> market.prepareClaim("buyer", parcel, 64));
        // A claim takes at most one stack of 64, so 100 is refused.
        assertThrows(MarketException.class, () -> market.prepareClaim("seller", parcel, 100));
        assertEquals(64, market.prepareClaim("seller", parcel, 64).claimQuantity());
        // A second claim is refused while the first is still prepared.
        assertThrows(MarketException.class, () -> market.prepareClaim("seller", parcel, 64));
        market.finishClaim("seller", parcel, true);
        // A successful finish leaves 150 − 64 = 86.
        assertEquals(86, market.inbox("seller").getFirst().quantity());
        market.prepareClaim("seller", parcel, 64);
        market.finishClaim("seller", parcel, false);
        // A failed finish returns the claim, so 86 remain.
        assertEquals(86, market.inbox("seller").getFirst().quantity());
    }

    @Test
    void unfinishedOperationsGoToReviewOnRestartAndStaffSettleThem() throws Exception {
        open(0);
        long offer = offer(1, 100);
        var deposit = market.prepareDeposit("seller", market.offer(offer).shop(), offer, "diamond", "DIAMOND", new byte[] {1}, 100, 4);
        // Preparing a withdrawal debits the wallet at once: 10,000 − 2,500 = 7,500.
        String withdraw = market.prepareTransfer("buyer", "WITHDRAW", 2_500, "Eco");
        assertEquals(7_500, market.balance("buyer"));
        // A second transfer is refused while one is pending.
        assertThrows(MarketException.class, () -> market.prepareTransfer("buyer", "DEPOSIT", 1, "Eco"));
        open(0);
        // After the restart, both unfinished operations are in REVIEW.
        assertEquals(List.of("REVIEW", "REVIEW"), market.recovery().stream().map(r -> r.get("state")).toList());
        assertThrows(MarketException.class, () -> market.finishDeposit(deposit.id(), "seller", true));
        // Resolving the deposit as done adds its 4 items: 1 + 4 = 5.
        market.resolve("staff", "deposit", deposit.id(), true);
        assertEquals(5, market.offer(offer).stock());
        // The owner of the transfer cannot settle it; staff must.
        assertThrows(MarketException.class, () -> market.settleTransfer("buyer", withdraw, false, false));
        // Settling as not occurred refunds the 2,500 to the buyer, bringing the balance back to
        // 10,000.
        market.settleTransfer("staff", withdraw, false, true);
        assertEquals(10_000, market.balance("buyer"));
        // A settled transfer cannot be settled again.
        assertThrows(MarketException.class, () -> market.settleTransfer("staff", withdraw, true, true));
        assertEquals(List.of(), market.recovery());
    }

    @Test
    void walletBridgeChecksLimitsAndDigitsAndHoldsUnconfirmedTransfers() throws Exception {
        open(0);
        market.account("p", "P");
        boolean[] confirm = {true};
        var provider = new WalletBridge.Provider() {
            int digits = 2;
            public String name() { return "Eco"; }
            public int fractionalDigits() { return digits; }
            public boolean deposit(String player, long amount) { return confirm[0]; }
            public boolean withdraw(String player, long amount) { return confirm[0]; }
        };
        // Transfers are limited to 5,000 cents each.
        var bridge = new WalletBridge(market, provider, 5_000);
        bridge.transfer("p", true, 1_250);
        assertEquals(1_250, market.balance("p"));
        // 5,001 is over the limit.
        assertThrows(MarketException.class, () -> bridge.transfer("p", true, 5_001));
        provider.digits = 0;
        // A provider with zero fractional digits cannot hold cents, so the transfer is refused.
        assertThrows(MarketException.class, () -> bridge.transfer("p", false, 1_250));
        confirm[0] = false;
        // An unconfirmed withdrawal throws, yet the 1,000 stays debited (1,250 − 1,000 = 250) and
        // the transfer stays PREPARED.
        assertThrows(IllegalArgumentException.class, () -> bridge.transfer("p", false, 1_000));
        assertEquals(250, market.balance("p"));
        assertEquals("PREPARED", market.recovery().getFirst().get("state"));
    }
}
