package pl.dormezo.mpp.snapshot.configuration.exp.item;

/**
 * Whether elements missing from the snapshot are removed.
 */
public record CanDeleteElementsConfigurationItem(boolean canDelete) implements ConfigurationItem {
}
