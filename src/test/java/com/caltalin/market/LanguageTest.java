/* The language tables: English fallback, placeholder checks, owner edits and the configured code. */
package com.caltalin.market;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh temporary data folder, so a table written in one test never reaches
 * another.
 */
class LanguageTest {
    @TempDir
    Path data;

    @Test
    void formatFillsValuesLiterallyAndLeavesUnknownIndexes() {
        // Values are inserted literally: {0} becomes "$1" and {1} a single backslash, with no
        // replacement syntax applied, while {2} has no value and the index too large for an int
        // both stay as text.
        assertEquals("a $1 \\ {2} {99999999999}", Language.format("a {0} {1} {2} {99999999999}", "$1", "\\"));
    }

    @Test
    void ownerEditsAreUsedOnlyWithMatchingPlaceholders() throws Exception {
        List<String> warnings = new ArrayList<>();
        // The first load writes the English table, which the test then overwrites with three
        // edited entries.
        Language.load(data, "en", warnings::add);
        Path table = data.resolve("lang/en.properties");
        Files.writeString(table, "menu.close=Leave\nlanguage.changed=Changed\nshop.open=OPEN {0}\n");
        Language language = Language.load(data, "en", warnings::add);
        assertEquals("Leave", language.text("menu.close", "Close"));
        // The edit drops the {0} that the default contains, so the default is formatted with "fr"
        // instead.
        assertEquals("Menu language changed to fr.", language.text("language.changed", "Menu language changed to {0}.", "fr"));
        // Here the edit adds a {0} that the default lacks, so the plain default is used.
        assertEquals("OPEN", language.text("shop.open", "OPEN"));
        assertEquals("Fallback 1", language.text("m.unknown", "Fallback {0}", 1));
        // The count expects two warnings, matching the two refused edits; a key missing from the
        // table adds none.
        assertEquals(2, warnings.size(), warnings.toString());
    }

    @Test
    void unknownOrUnreadableLanguageSettingFallsBackToEnglish() throws Exception {
        List<String> warnings = new ArrayList<>();
        // English is the only table available.
        assertEquals(List.of("en"), Language.available());
        Files.writeString(data.resolve("config.yml"), "language: xx\n");
        assertEquals("en", Language.bootstrap(data, warnings::add).code());
        // An unclosed YAML list makes config.yml unreadable, yet bootstrap still falls back to
        // English.
        Files.writeString(data.resolve("config.yml"), "language: [\n");
        assertEquals("en", Language.bootstrap(data, warnings::add).code());
        assertEquals(2, warnings.size(), warnings.toString());
    }
}
