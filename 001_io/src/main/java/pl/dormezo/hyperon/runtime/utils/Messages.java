/*
 * Resolves user-facing texts by key from one resource bundle loaded when the class initialises.
 * Texts are optionally filled with parameters. A missing key never throws; the caller gets the key
 * wrapped in exclamation marks instead.
 */
package pl.dormezo.hyperon.runtime.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Messages {

  private static final String BUNDLE_NAME = "pl.dormezo.hyperon.runtime.messages";
  /**
   * Loaded once at class initialisation; if the bundle itself cannot be found, getBundle throws
   * and the class fails to initialise.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
  private static final Logger LOG = LoggerFactory.getLogger(Messages.class);

  private Messages() {
  }

  private static String getMessageFromBundle(String key, ResourceBundle bundle) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      LOG.trace("missing resource", e);
      // Marker result, e.g. key "a.b" yields "!a.b!", so a missing text shows up in the output
      // rather than failing.
      return '!' + key + '!';
    }
  }

  /**
   * Runs the text through MessageFormat, so {0}-style placeholders are filled and single quotes
   * are treated as escapes.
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
   * Skips MessageFormat, so braces and apostrophes in the text come back exactly as stored.
   */
  public static String message(String key) {
    return getMessageFromBundle(key, RESOURCE_BUNDLE);
  }


}
