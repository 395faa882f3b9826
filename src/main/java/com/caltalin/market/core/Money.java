/*
 * Converts between decimal text and whole cents, and bounds every parsed amount and every product
 * by MAX cents.
 */
package com.caltalin.market.core;

import java.math.BigDecimal;

/** Exact integer-cent money parsing and multiplication. */
public final class Money {
    public static final long MAX = 100_000_000_000_000L;
    private Money() {}
    public static long parse(String text) {
        if (text == null || !text.trim().matches("[0-9]{1,12}(\\.[0-9]{1,2})?")) throw new MarketException("m.8564c4d085785f", "Enter a positive amount with at most two decimal places.");
        // Moving the point two places turns "12.5" into 1250 cents, and the regex allows at most
        // twelve integer digits, so the value always fits a long.
        long cents = new BigDecimal(text.trim()).movePointRight(2).longValueExact();
        if (cents <= 0 || cents > MAX) throw new MarketException("m.b0d2de300427a3", "Amount is outside the allowed range.");
        return cents;
    }
    public static String format(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }
    public static long multiply(long unit, int amount) {
        if (unit <= 0 || amount < 1 || amount > 64 * 36) throw new MarketException("m.9bab28c7b16460", "Invalid price or quantity.");
        // Quantity is capped at 2304 (64 times 36), and an overflow raises ArithmeticException
        // rather than a MarketException.
        long result = Math.multiplyExact(unit, amount);
        if (result > MAX) throw new MarketException("m.7dc6633be1ada7", "Transaction is too large.");
        return result;
    }
}
