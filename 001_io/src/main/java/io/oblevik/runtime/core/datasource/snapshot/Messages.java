/*
 * Looks up text by key in resource bundles, each loaded at most once: a main bundle, an enum
 * bundle and a superpack bundle, all read when the class loads, plus per-locale copies of the main
 * bundle that multiMessage loads on first use. A missing key is logged at error level. The
 * single-text methods then return the key wrapped in exclamation marks. multiMessage instead skips
 * that locale. Only message with parameters runs the text through MessageFormat.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class Messages {
    private static final String BUNDLE_NAME = "io.oblevik.core.messages";
    private static final String SUPERPACK_BUNDLE_NAME = "io.oblevik.core.superpack";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    private static final ResourceBundle ENUM_RESOURCE_BUNDLE = ResourceBundle.getBundle("io.oblevik.core.messages-enum");
    private static final ResourceBundle SUPERPACK_BUNDLE = ResourceBundle.getBundle(SUPERPACK_BUNDLE_NAME);
    /**
     * Order here fixes the order of texts returned by multiMessage: root first, then Polish.
     */
    private static final Locale[] LANGUAGES = {Locale.ROOT, new Locale("pl")};
    /**
     * Slot i caches the main bundle for LANGUAGES[i] and stays null until multiMessage first needs
     * it.
     */
    private static final ResourceBundle[] LOCALE_BUNDLES = new ResourceBundle[LANGUAGES.length];

    private Messages() {
        // Throws so that even reflective instantiation fails; the class is used only through
        // static methods.
        throw new IllegalStateException();
    }

    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.error("", e);
            // A missing key such as "a.b" comes back as "!a.b!", so the gap shows in the text
            // instead of failing.
            return '!' + key + '!';
        }
    }

    public static String message(String key, Object... params) {
        try {
            // Parameters fill numbered placeholders, e.g. pattern "Hello {0}" with "x" gives
            // "Hello x". MessageFormat also treats single quotes as escapes.
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
        } catch (MissingResourceException e) {
            log.error("", e);
            return '!' + key + '!';
        }
    }

    /**
     * No MessageFormat pass here, so braces and single quotes in the stored text are returned
     * unchanged.
     */
    public static String message(String key) {
        return getMessageFromBundle(key, RESOURCE_BUNDLE);
    }

    public static String enumMessage(Enum<?> enumValue) {
        // Key is the enum's canonical class name, a dot, then the constant name, e.g. "io.x.Color"
        // and RED give "io.x.Color.RED".
        return getMessageFromBundle(enumValue.getClass().getCanonicalName() + '.' + enumValue.name(), ENUM_RESOURCE_BUNDLE);
    }

    public static List<String> multiMessage(String key) {
        List<String> multiLanguage = new ArrayList<>(LANGUAGES.length);

        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LOCALE_BUNDLES[i] == null) {
                LOCALE_BUNDLES[i] = ResourceBundle.getBundle(BUNDLE_NAME, LANGUAGES[i]);
            }
            try {
                multiLanguage.add(LOCALE_BUNDLES[i].getString(key));
            } catch (MissingResourceException e) {
                log.error("", e);
            }
        }

        return multiLanguage;
    }

    public static String superpackMessage(String key) {
        return getMessageFromBundle(key, SUPERPACK_BUNDLE);
    }
}
