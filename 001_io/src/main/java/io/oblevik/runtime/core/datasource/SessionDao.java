/*
 * Exposes a single read, the latest last-update date for sessions.
 */
package io.oblevik.runtime.core.datasource;

import java.util.Date;

public interface SessionDao {

    Date getMaxLastUpdate();

}
