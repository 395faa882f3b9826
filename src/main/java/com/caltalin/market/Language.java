/*
 * Loads translated message tables and fills in {n} placeholders. load() checks the requested code
 * against the bundled index and copies each bundled table into the data folder's lang directory so
 * owners can edit it. It then reads the English and chosen tables from there, using the bundled
 * ones as fallback, and drops translations whose placeholders differ from English. text() uses the
 * chosen translation, else English, else the caller's fallback, and accepts a template only when
 * its placeholder counts match the fallback's; format() then fills in the values.
 */
package com.caltalin.market;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/** Text table with English fallback and placeholder-compatible translations. */
public final class Language {
    /**
     * Matches a brace-wrapped run of digits; group 1 is the index into the values passed to
     * format().
     */
    private static final Pattern TOKEN = Pattern.compile("\\{(\\d+)}");
    private final String code;
    private final Properties english;
    /**
     * This is the same object as english when the code is en.
     */
    private final Properties selected;

    private Language(String code, Properties english, Properties selected) {
        this.code = code;
        this.english = english;
        this.selected = selected;
    }

    public String code() {
        return code;
    }

    /**
     * Codes come from the bundled index, one per line. Lines not shaped like en or pt_BR are
     * dropped and duplicates collapsed; a missing index yields only en.
     */
    public static List<String> available() {
        try (InputStream in = Language.class.getResourceAsStream("/lang/index.txt")) {
            if (in == null) return List.of("en");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::strip)
                    .filter(s -> s.matches("[a-z]{2,3}(?:_[A-Z]{2})?"))
                    .distinct()
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads only the language setting from config.yml, then loads that language. */
    public static Language bootstrap(Path data, Consumer<String> warning) {
        String code = "en";
        Path config = data.resolve("config.yml");
        if (Files.exists(config)) {
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(config.toFile());
                code = yaml.getString("language", "en");
            } catch (Exception e) {
                // Locale selection must not make the plugin unable to start.
                warning.accept("Cannot read language setting; using English: " + e.getMessage());
            }
        }
        return load(data, code, warning);
    }

    public static Language load(Path data, String requested, Consumer<String> warning) {
        List<String> codes = available();
        // A null request means en. Surrounding whitespace is ignored but case is not, so EN is
        // unknown and falls back to en with a warning.
        String code = Objects.requireNonNullElse(requested, "en").strip();
        if (!codes.contains(code)) {
            warning.accept("Unknown language '" + code + "'; using en. Available: "
                    + String.join(", ", codes));
            code = "en";
        }
        Properties defaults = resource("en");
        Path folder = data.resolve("lang");
        try {
            // Bundled tables are copied only when no file of that name exists, so owner edits
            // survive restarts. A copy failure is only a warning, and the reads below then fall
            // back to bundled text.
            Files.createDirectories(folder);
            for (String name : codes) {
                Path file = folder.resolve(name + ".properties");
                if (Files.exists(file)) continue;
                try (InputStream in = Language.class.getResourceAsStream("/lang/" + name + ".properties")) {
                    if (in != null) Files.copy(in, file);
                }
            }
        } catch (IOException e) {
            warning.accept("Cannot install editable language files: " + e.getMessage());
        }
        // English is read from the editable copy; the bundled table is used when that file is
        // missing or unreadable.
        Properties english = read(folder.resolve("en.properties"), defaults, warning);
        Properties chosen = code.equals("en") ? english
                : read(folder.resolve(code + ".properties"), resource(code), warning);
        // Iterates over a copy of the key set because the loop removes keys from chosen.
        for (String key : new ArrayList<>(chosen.stringPropertyNames())) {
            String source = defaults.getProperty(key);
            // A translated key must use each placeholder as many times as the bundled English text
            // does. For example, English "{0} of {1}" against a translation with only {0} removes
            // the key, so text() falls back to English for it. Keys absent from bundled English
            // are kept.
            if (source != null && !placeholders(source).equals(placeholders(chosen.getProperty(key)))) {
                warning.accept("Invalid placeholders in " + code + " message " + key
                        + "; using English.");
                chosen.remove(key);
            }
        }
        return new Language(code, english, chosen);
    }

    /**
     * A missing bundled file yields an empty table, while a malformed one is treated as a
     * packaging error and stops loading.
     */
    private static Properties resource(String code) {
        Properties result = new Properties();
        try (InputStream in = Language.class.getResourceAsStream("/lang/" + code + ".properties")) {
            if (in != null) result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return result;
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Invalid bundled language " + code, e);
        }
    }

    /**
     * Returns the bundled table when the file is absent or cannot be parsed, so a broken edit
     * falls back to shipped text rather than an empty table.
     */
    private static Properties read(Path file, Properties bundled, Consumer<String> warning) {
        if (!Files.exists(file)) return bundled;
        Properties result = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            result.load(reader);
            return result;
        } catch (IOException | IllegalArgumentException e) {
            warning.accept("Cannot read " + file.getFileName()
                    + "; using bundled text: " + e.getMessage());
            return bundled;
        }
    }

    /**
     * Counts each distinct token text, so "{0} {0}" gives {0}=2 and differs from a single {0}.
     */
    private static Map<String, Integer> placeholders(String text) {
        Map<String, Integer> result = new HashMap<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) result.merge(m.group(), 1, Integer::sum);
        return result;
    }

    /**
     * The caller's fallback is the reference. The English entry is used only if its placeholder
     * counts match the fallback, and the translation only if it matches too; otherwise the
     * previous level is kept.
     */
    public String text(String key, String fallback, Object... values) {
        String source = english.getProperty(key, fallback);
        if (!placeholders(source).equals(placeholders(fallback))) source = fallback;
        String template = selected.getProperty(key, source);
        if (!placeholders(template).equals(placeholders(fallback))) template = source;
        return format(template, values);
    }

    public static String format(String template, Object... values) {
        Matcher matcher = TOKEN.matcher(template);
        StringBuffer output = new StringBuffer();
        // Tokens whose digits overflow int are skipped and left as written. A token whose index is
        // past the end of the values, e.g. {2} with two values, is also left unchanged because
        // appendReplacement is never called for it.
        while (matcher.find()) {
            int index;
            try {
                index = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // quoteReplacement keeps $ and backslash characters in values from being read as group
            // references.
            if (index < values.length)
                matcher.appendReplacement(output, Matcher.quoteReplacement(
                        String.valueOf(values[index])));
        }
        matcher.appendTail(output);
        return output.toString();
    }
}
