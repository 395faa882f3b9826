/* The money parsing rules and the 1.21.6 form command codec. */
package com.caltalin.market.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MoneyAndFormTest {
    @Test
    void moneyParsesCentsAndRefusesEverythingElse() {
        // Surrounding spaces are trimmed, and "12.5" gives 1250 cents.
        assertEquals(1250, Money.parse(" 12.5 "));
        // This is the largest amount accepted; one more whole unit, 1000000000000, is refused.
        assertEquals(99_999_999_999_999L, Money.parse("999999999999.99"));
        // Null, zero, negative values, three decimals, exponents and words are all refused.
        for (String bad : new String[] {null, "0", "0.00", "-1", "1.234", "1e3", "abc", "1000000000000"})
            assertThrows(MarketException.class, () -> Money.parse(bad), bad);
        assertEquals("7.50", Money.format(750));
    }

    @Test
    void moneyMultiplicationIsBounded() {
        // 250 × 2304 is within bounds, while 2305 units, a zero price and MAX × 2 are all refused.
        assertEquals(2304 * 250L, Money.multiply(250, 2304));
        assertThrows(MarketException.class, () -> Money.multiply(250, 2305));
        assertThrows(MarketException.class, () -> Money.multiply(0, 1));
        assertThrows(MarketException.class, () -> Money.multiply(Money.MAX, 2));
    }

    @Test
    void formValuesRoundTripByPositionAndBadInputIsRefused() {
        UUID token = UUID.randomUUID();
        String s = DialogFormCodec.separator(token);
        var fields = List.of(new DialogFormCodec.Field("name", 5, false), new DialogFormCodec.Field("open", 5, true));
        // The template is the prefix, token and field count, followed by one $(name) placeholder
        // per field, with the separator before, between and after them.
        assertEquals("fmarket _dialog " + token + " 2 " + s + "$(name)" + s + "$(open)" + s, DialogFormCodec.template(token, 2, fields));
        assertEquals(Map.of("name", "a b", "open", "true"), DialogFormCodec.decode(token, fields, s + "a b" + s + "true" + s));
        // An empty text value is accepted.
        assertEquals(Map.of("name", "", "open", "false"), DialogFormCodec.decode(token, fields, s + s + "false" + s));
        // Refused inputs: an extra field, a 7-character value over the 5 limit, a toggle that is
        // neither true nor false, a tab, and a separator that does not match the token.
        for (String bad : new String[] {s + "a" + s + s + "true" + s, s + "toolong" + s + "true" + s, s + "a" + s + "yes" + s,
                s + "a\tb" + s + "true" + s, "~x~a~x~true~x~"})
            assertThrows(IllegalArgumentException.class, () -> DialogFormCodec.decode(token, fields, bad), bad);
        // The fifth word of an empty template is a lone separator, which decodes to no values.
        assertEquals(Map.of(), DialogFormCodec.decode(token, List.of(), DialogFormCodec.template(token, 0, List.of()).split(" ")[4]));
        // A value sent for a form with no fields is refused.
        assertThrows(IllegalArgumentException.class, () -> DialogFormCodec.decode(token, List.of(), s + "x" + s));
    }
}
