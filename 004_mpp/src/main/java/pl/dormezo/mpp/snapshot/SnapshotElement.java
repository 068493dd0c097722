package pl.dormezo.mpp.snapshot;

/**
 * Kinds of element a snapshot carries and an import configures one by one.
 */
public enum SnapshotElement {
    FUNCTION,
    PARAM,
    DOMAIN,
    TEST,
    TEST_PACKAGE
}
