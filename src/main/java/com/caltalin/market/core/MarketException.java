/*
 * Carries a rule violation's localization key, template and arguments along with a message that is
 * formatted from them at construction.
 */
package com.caltalin.market.core;

import com.caltalin.market.Language;

/** A player-facing market rule violation that keeps its localization key, template and values. */
public final class MarketException extends IllegalArgumentException {
    private final String key;
    private final String template;
    private final Object[] values;

    public MarketException(String key, String template, Object... values) {
        super(Language.format(template, values));
        this.key = key;
        this.template = template;
        // The arguments are copied here and again in values(), so neither the caller's array nor a
        // reader can change the stored ones.
        this.values = values.clone();
    }

    public String key() { return key; }
    public String template() { return template; }
    public Object[] values() { return values.clone(); }
}
