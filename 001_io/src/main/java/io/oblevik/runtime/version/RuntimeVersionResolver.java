/*
 * Finds this library's version string once and then returns the stored value. It first reads a
 * property from a classpath properties file, accepting it only when non-empty and free of '@'.
 * Failing that, it asks this class's Package for its implementation version, and if both fail it
 * returns "N/A". Errors in either source are logged at debug level and treated as absent.
 */
package io.oblevik.runtime.version;

import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Resolves the Oblevik Runtime version from available sources.
 * Priority order:
 * 1. oblevik-runtime-version.properties
 * 2. Implementation-Version attribute of this class's package
 * 3. "N/A"
 */
@Slf4j
public class RuntimeVersionResolver {

    private static final String NOT_AVAILABLE = "N/A";
    private static final String PROPERTIES_FILE = "oblevik-runtime-version.properties";
    private static final String PROPERTY_NAME = "oblevik.info.runtime-version";

    /**
     * Null until the first resolve() stores a result. doResolve never returns null, so every later
     * call returns this value.
     */
    private static String cachedVersion;

    /**
     * Resolves the runtime library version.
     *
     * @return the version string, or "N/A" if not available
     */
    public static String resolve() {
        if (cachedVersion != null) {
            return cachedVersion;
        }

        cachedVersion = doResolve();
        return cachedVersion;
    }

    private static String doResolve() {
        String version = resolveFromProperties();
        if (version != null) {
            return version;
        }

        version = resolveFromPackage();
        if (version != null) {
            return version;
        }

        return NOT_AVAILABLE;
    }

    private static String resolveFromProperties() {
        try {
            Properties props = new Properties();
            InputStream is = RuntimeVersionResolver.class.getClassLoader()
                    .getResourceAsStream(PROPERTIES_FILE);

            if (is == null) {
                return null;
            }

            try (InputStream in = is) {
                props.load(in);
            }
            String version = props.getProperty(PROPERTY_NAME);

            // An empty value, or any value containing '@' such as "@x@", counts as unresolved and
            // falls through to the package lookup.
            if (!versionLoaded(version)) {
                return null;
            }

            return version;
        } catch (Exception e) {
            log.debug("Could not load version from {}", PROPERTIES_FILE, e);
            return null;
        }
    }

    private static boolean versionLoaded(String version) {
        return version != null && !version.isEmpty() && versionResolved(version);
    }

    private static boolean versionResolved(String version) {
        return !version.contains("@");
    }

    private static String resolveFromPackage() {
        try {
            Package pkg = RuntimeVersionResolver.class.getPackage();
            // Returns null when the package carries no implementation version, which sends
            // doResolve on to "N/A". A null Package would throw here and be caught below with the
            // same result.
            return pkg.getImplementationVersion();
        } catch (Exception e) {
            log.debug("Could not get version from package", e);
            return null;
        }
    }
}
