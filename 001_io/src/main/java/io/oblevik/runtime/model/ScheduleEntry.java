/*
 * One entry of a schedule: a region and version valid from dateFrom. dateTo is the only mutable
 * field, and the owning schedule sets it when a later entry is appended. Equality compares dates
 * by their millisecond values and other fields with equals.
 */
package io.oblevik.runtime.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ScheduleEntry {

    private String region;
    private String version;
    private Date dateFrom;

    @Setter
    private Date dateTo;

    public ScheduleEntry(String region, String version, Date dateFrom) {
        this.region = region;
        this.version = version;
        this.dateFrom = dateFrom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduleEntry)) return false;

        ScheduleEntry e = (ScheduleEntry) o;

        return  eq(dateFrom, e.dateFrom) &&
                eq(dateTo, e.dateTo) &&
                eq(region, e.region) &&
                eq(version, e.version);
    }

    /**
     * Comparing getTime values matches dates that hold the same instant. Two nulls count as equal,
     * but one null and one non-null do not.
     */
    private boolean eq(Date d1, Date d2) {
        if (d1 != null && d2 != null) {
            return d1.getTime() == d2.getTime();
        } else {
            return d1 == d2;
        }
    }

    private boolean eq(Object o1, Object o2) {
        if (o1 != null && o2 != null) {
            return o1.equals(o2);
        } else {
            return o1 == o2;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using the 31 multiplier, so equal
        // entries get equal hashes.
        int result = region.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + hash(dateFrom);
        result = 31 * result + hash(dateTo);
        return result;
    }

    /**
     * Folds the 64-bit millisecond value into an int by XORing its high and low halves, and a null
     * date hashes to 0.
     */
    private int hash(Date d) {
        return d == null ? 0 : (int) d.getTime() ^ (int) (d.getTime() >> 32);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ScheduleEntry[");
        sb.append(region).append('/').append(version);
        sb.append(", date range: ").append(dateFrom).append(" : ").append(dateTo);
        sb.append(']');
        return sb.toString();
    }
}
