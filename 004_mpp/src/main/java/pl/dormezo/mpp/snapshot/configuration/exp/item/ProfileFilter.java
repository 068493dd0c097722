package pl.dormezo.mpp.snapshot.configuration.exp.item;

import java.util.Set;

/**
 * Restricts the elements to those of the given profiles.
 */
public record ProfileFilter(Set<String> profiles) implements ConfigurationItem {
}
