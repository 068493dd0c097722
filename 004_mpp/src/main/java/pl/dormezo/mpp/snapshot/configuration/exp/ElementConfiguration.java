package pl.dormezo.mpp.snapshot.configuration.exp;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ConfigurationItem;

/**
 * The items (filters and behaviour flags) that govern how one kind of snapshot element is
 * exported or imported, in the order they were added.
 */
@ToString
@EqualsAndHashCode
public class ElementConfiguration {

    private final List<ConfigurationItem> items = new ArrayList<>();

    /**
     * Appends the item, even when one of the same type is already held.
     */
    public void addConfigurationItem(ConfigurationItem item) {
        items.add(item);
    }

    /**
     * Keeps one item per type: replaces the held item of the same type in place, or appends.
     */
    public void addSingleConfigurationItem(ConfigurationItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getClass() == item.getClass()) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }

    /**
     * Removes every item of the given type; does nothing when none is held.
     */
    public void removeSingleConfigurationItemOfType(Class<? extends ConfigurationItem> type) {
        items.removeIf(type::isInstance);
    }
}
