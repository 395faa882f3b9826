/*
 * Moves cents between a player's market balance and an external economy provider, recording the
 * transfer with the market first and settling it only after the provider confirms.
 */
package com.caltalin.market.core;

public final class WalletBridge {
    public interface Provider { String name(); int fractionalDigits(); boolean deposit(String player, long amount) throws Exception; boolean withdraw(String player, long amount) throws Exception; }
    private final Market market; private final Provider provider; private final long maximum;
    public WalletBridge(Market market, Provider provider, long maximum) { this.market = market; this.provider = provider; this.maximum = maximum; }
    public String transfer(String player, boolean deposit, long amount) {
        if (amount <= 0 || amount > maximum) throw new MarketException("m.d4c3121f20daef", "Bank transfer exceeds the configured limit.");
        int digits = provider.fractionalDigits();
        // Amounts are cents, so a provider with no decimals needs multiples of 100 (1250 fails),
        // and one with a single decimal needs multiples of 10 (1250 passes).
        if ((digits == 0 && amount % 100 != 0) || (digits == 1 && amount % 10 != 0)) {
            throw new MarketException("m.6020fddac3c526", "This economy provider cannot represent that fractional amount.");
        }
        String id = market.prepareTransfer(player, deposit ? "DEPOSIT" : "WITHDRAW", amount, provider.name());
        try {
            // A deposit into the market withdraws from the provider, and a withdrawal from the
            // market deposits to it.
            boolean ok = deposit ? provider.withdraw(player, amount) : provider.deposit(player, amount);
            if (!ok) throw new IllegalStateException("Provider did not confirm success.");
            market.settleTransfer(player, id, true, false);
            return id;
        } catch (Exception error) {
            // Any failure, including a false return, leaves the prepared transfer unsettled by
            // this method and reports its id.
            throw new IllegalArgumentException("Bank transfer " + id + " is held for staff review. Do not retry until it is resolved.", error);
        }
    }
}
