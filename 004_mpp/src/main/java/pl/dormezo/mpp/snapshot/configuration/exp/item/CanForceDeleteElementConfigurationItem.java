package pl.dormezo.mpp.snapshot.configuration.exp.item;

/**
 * Whether elements are removed even when something still uses them.
 */
public record CanForceDeleteElementConfigurationItem(boolean canForceDelete) implements ConfigurationItem {
}
