package pl.dormezo.mpp.snapshot.configuration.exp.item;

/**
 * Restricts the elements to codes starting with the prefix; a null or empty prefix keeps all.
 */
public record StartWithCodeFilter(String prefix) implements ConfigurationItem {
}
