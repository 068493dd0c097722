/*
 * Reports the fixed SnapshotDataSourceConstants.YEAR_AGO value as the latest session update, since
 * snapshot sessions never change.
 */
package io.oblevik.runtime.core.datasource.snapshot;

import io.oblevik.runtime.core.datasource.SessionDao;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;

import java.util.Date;

public class SnapshotSessionDao implements SessionDao {

    @Override
    public Date getMaxLastUpdate() {
        return SnapshotDataSourceConstants.YEAR_AGO;
    }
}
