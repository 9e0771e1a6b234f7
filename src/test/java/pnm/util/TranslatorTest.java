/*
 * Checks Translator's default and per-category translators. A known key gives the bundle's text,
 * while an unknown key, a missing translator or a bundle that can't be loaded gives the key back.
 */
package pnm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TranslatorTest {
    static final String TEXT = "Hello from the bundle";

    @Test
    void defaultTranslatorGivesTheTextOrTheKey() {
        // Clearing the static default makes the test start with no translator, whatever ran before
        // it.
        Translator.classDefaultTranslator = null;
        assertEquals("HELLO", Translator.defaultTranslate("HELLO"));

        Translator.createDefaultTranslator("testmessages");
        assertEquals(TEXT, Translator.defaultTranslate("HELLO"));
        assertEquals("UNKNOWN", Translator.defaultTranslate("UNKNOWN"));
        assertEquals("", Translator.defaultTranslate(""));

        // The same bundle is loaded as a properties file from a directory and a file name.
        Translator.createDefaultTranslator("src/test/resources/", "testmessages.properties");
        assertEquals(TEXT, Translator.defaultTranslate("HELLO"));

        // A bundle that can't be found still replaces the default, which then returns keys
        // unchanged.
        Translator.createDefaultTranslator("nosuchbundle");
        assertEquals("HELLO", Translator.defaultTranslate("HELLO"));
        Translator.createDefaultTranslator("src/test/resources/", "nosuch.properties");
        assertEquals("HELLO", Translator.defaultTranslate("HELLO"));
    }

    @Test
    void categoriesHaveTheirOwnTranslators() {
        // Only category 3 gets a translator, so categories 1 and 7 give the key back.
        Translator.createTranslator(3, "testmessages");
        assertEquals(TEXT, Translator.defaultTranslate(3, "HELLO"));
        assertEquals("HELLO", Translator.defaultTranslate(1, "HELLO"));
        assertEquals("HELLO", Translator.defaultTranslate(7, "HELLO"));
    }
}
