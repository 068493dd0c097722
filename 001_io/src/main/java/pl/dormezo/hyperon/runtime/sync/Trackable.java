/*
 * Holds an element's id, code and last-update date, set once in the constructor and exposed
 * through getters. RuntimeWatcher builds these from the database and from the cache and compares
 * the two by id and date.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.Date;
import java.util.Objects;

import pl.dormezo.hyperon.runtime.utils.DateFormatUtils;

public class Trackable {

    private final int id;

    private final String code;

    private final Date lastUpdate;

    public Trackable(int id, String code, Date lastUpdate) {
        this.id = id;
        this.code = code;
        this.lastUpdate = lastUpdate;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public String toString() {
        return "Trackable[" + "id=" + id + ", code=" + code + ", last=" + print(lastUpdate) + "]";
    }

    private String print(Date d) {
        // A missing date prints as "null" instead of failing in the formatter.
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }
}
