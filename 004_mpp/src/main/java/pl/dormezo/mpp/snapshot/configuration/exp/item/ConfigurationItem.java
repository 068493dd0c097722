package pl.dormezo.mpp.snapshot.configuration.exp.item;

/**
 * One filter or behaviour flag of an {@link pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration}.
 */
public interface ConfigurationItem {
}
