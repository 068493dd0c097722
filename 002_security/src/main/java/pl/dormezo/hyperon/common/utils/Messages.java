package pl.dormezo.hyperon.common.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts of the security part, from the bundle pl.dormezo.hyperon.common.messages.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "pl.dormezo.hyperon.common.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final Logger LOG = LoggerFactory.getLogger(Messages.class);

    private Messages() {
    }

    /**
     * @return the raw text of the key, or the key wrapped in '!' when missing
     */
    public static String message(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            LOG.trace("missing resource", e);
            return '!' + key + '!';
        }
    }

    /**
     * @return the text of the key formatted with the arguments, or the key wrapped in '!' when
     * missing
     */
    public static String message(String key, Object... params) {
        return MessageFormat.format(message(key), params);
    }
}
