package io.oblevik.runtime.core.datasource.snapshot;

import java.io.File;

public enum SnapshotPath {
    OBLEVIK_DIR_MARKER("@"),
    COMMON_CONFIG("config.json"),
    PROFILE_CONFIG("profile.json"),
    /**
     * Constants built from OBLEVIK_DIR_MARKER depend on it being declared first. Enum constants are
     * initialized in order, so moving it below them would not compile.
     */
    PROFILES(OBLEVIK_DIR_MARKER.path + "profiles"),
    PARAMS(OBLEVIK_DIR_MARKER.path + "params"),
    FUNCTIONS(OBLEVIK_DIR_MARKER.path + "functions"),
    FLOWS(OBLEVIK_DIR_MARKER.path + "flows"),
    DOMAINS(OBLEVIK_DIR_MARKER.path + "domains"),
    PRIORITIES("priorities.json"),
    GLOBAL(OBLEVIK_DIR_MARKER.path + "global"),
    REGIONS(OBLEVIK_DIR_MARKER.path + "regions"),
    VERSIONS(OBLEVIK_DIR_MARKER.path + "versions"),
    /**
     * Uses the platform separator, unlike SEPARATOR, which is always "/".
     */
    REGIONS_WITH_SEPARATOR(REGIONS.path + File.separator),
    SEPARATOR("/"),
    DOT("."),
    DOMAIN_CONF(OBLEVIK_DIR_MARKER.path + "conf"),
    DOMAIN_DEF(OBLEVIK_DIR_MARKER.path + "def"),
    TAG_ACCESS(OBLEVIK_DIR_MARKER.path + "access"),
    TAG_BASIC(OBLEVIK_DIR_MARKER.path + "basic");
    private final String path;

    SnapshotPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
