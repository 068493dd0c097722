/*
 * Runs the bundle synchronizer on two bundles and wraps the resulting actions in a BundleDiff.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.model.value.Bundle;
import io.oblevik.runtime.sync.diff.BundleDiff;

public class DiffHelper {

    private final BundleSynchronizer synchronizer = new BundleSynchronizer();

    public BundleDiff diff(Bundle prev, Bundle next) {
        SyncActions sync = synchronizer.diff(prev, next);
        return new BundleDiff(sync);
    }
}
