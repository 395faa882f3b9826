/*
 * Builds and parses the command text behind a dialog form: template places each field's
 * placeholder between separators derived from the token, and decode checks the returned text
 * against the same token and field list, matching values to fields by position, so both calls need
 * identical fields in the same order.
 */
package com.caltalin.market.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DialogFormCodec {
    public record Field(String key, int maxLength, boolean toggle) {}
    private DialogFormCodec() {}
    public static String separator(UUID token) { return "~" + token + "~"; }
    public static String template(UUID token, int button, List<Field> fields) {
        String s = separator(token);
        // For fields a and b this ends in "~T~$(a)~T~$(b)~T~"; with no fields a single separator
        // remains, which is the exact input decode accepts.
        return "fmarket _dialog " + token + " " + button + " " + s + String.join(s, fields.stream().map(f -> "$(" + f.key() + ")").toList()) + (fields.isEmpty() ? "" : s);
    }
    public static Map<String, String> decode(UUID token, List<Field> fields, String input) {
        if (input.length() > 4096) throw new IllegalArgumentException("Dialog input is too long.");
        String s = separator(token);
        if (!input.startsWith(s) || !input.endsWith(s) || (!fields.isEmpty() && input.length() < 2 * s.length())) throw new IllegalArgumentException("Invalid dialog input.");
        if (fields.isEmpty()) {
            if (!input.equals(s)) throw new IllegalArgumentException("Unexpected dialog input.");
            return Map.of();
        }
        // The limit of -1 keeps empty trailing values, and a value that contains the separator
        // yields an extra part and fails the count check.
        String[] parts = input.substring(s.length(), input.length() - s.length()).split(Pattern.quote(s), -1);
        if (parts.length != fields.size()) throw new IllegalArgumentException("Invalid dialog field count.");
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            Field field = fields.get(i); String value = parts[i];
            if (value.length() > field.maxLength() || value.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Invalid dialog field: " + field.key());
            if (field.toggle() && !Set.of("true", "false").contains(value)) throw new IllegalArgumentException("Invalid dialog toggle.");
            result.put(field.key(), value);
        }
        return Map.copyOf(result);
    }
}
