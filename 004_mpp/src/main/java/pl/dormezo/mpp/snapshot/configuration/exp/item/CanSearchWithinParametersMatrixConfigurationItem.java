package pl.dormezo.mpp.snapshot.configuration.exp.item;

/**
 * Whether the search for elements also looks inside parameter matrices.
 */
public record CanSearchWithinParametersMatrixConfigurationItem(boolean canSearch) implements ConfigurationItem {
}
