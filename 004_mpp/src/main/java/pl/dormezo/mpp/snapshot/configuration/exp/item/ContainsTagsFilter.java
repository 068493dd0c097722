package pl.dormezo.mpp.snapshot.configuration.exp.item;

import java.util.Set;

/**
 * Restricts the elements to those carrying the given tags; null or empty tags keep all.
 */
public record ContainsTagsFilter(Set<String> tags) implements ConfigurationItem {
}
