/*
 * Looks up user-facing text in one resource bundle loaded at class initialization; a missing
 * bundle makes that initialization fail. A missing key is logged at trace level and returned as
 * the key between exclamation marks, e.g. "!foo!".
 */
package io.oblevik.runtime.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Messages {

    private static final String BUNDLE_NAME = "io.oblevik.runtime.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final Logger LOG = LoggerFactory.getLogger(Messages.class);

    private Messages() {
    }

    /**
     * Gets formatted message from default bundle
     *
     * @param key message key
     * @param params message format arguments
     * @return formatted message or the key wrapped in '!' when missing
     */
    public static String message(String key, Object... params) {
        try {
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
        } catch (MissingResourceException e) {
            LOG.trace("missing resource", e);
            return '!' + key + '!';
        }
    }

    /**
     * Returns the raw bundle text without MessageFormat, so quotes and braces stay as written. A
     * call with only a key resolves to this overload rather than the varargs one.
     */
    public static String message(String key) {
        return getMessageFromBundle(key, RESOURCE_BUNDLE);
    }

    private static String getMessageFromBundle(String key, ResourceBundle bundle) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            LOG.trace("missing resource", e);
            return '!' + key + '!';
        }
    }
}
