/*
 * Value holder for one schedule slot, pairing a region and version with a start date and a
 * settable end date. Equality compares the dates by their millisecond value and the other fields
 * with equals, and hashCode folds the same values.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Pozycja harmonogramu dla obszaru i wersji.
 */

@Getter
public class ScheduleEntry
{

    private String region;
    private String version;
    private Date dateFrom;
    @Setter
    private Date dateTo;

    public ScheduleEntry(String region, String version, Date dateFrom)
    {
        super();
        this.region = region;
        this.version = version;
        this.dateFrom = dateFrom;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ScheduleEntry e)) return false;
        return eq(dateFrom, e.dateFrom)
                && eq(dateTo, e.dateTo)
                && eq(region, e.region)
                && eq(version, e.version);
    }

    /**
     * Date-typed fields select this overload at compile time, so two dates are equal when their
     * epoch milliseconds match.
     */
    private boolean eq(Date d1, Date d2)
    {
        // If either side is null, the pair counts as equal only when both are null.
        if (d1 ==  null || d2 == null) return d1 == d2;
        return d1.getTime() == d2.getTime();
    }

    private boolean eq(Object o1, Object o2)
    {
        if (o1 ==  null || o2 == null) return o1 == o2;
        return o1.equals(o2);
    }

    @Override
    public int hashCode()
    {
        int result = region.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + hash(dateFrom);
        result = 31 * result + hash(dateTo);
        return result;
    }

    private int hash(Date d)
    {
        // XORs the low and high 32 bits of the millisecond value, so dates that eq treats as equal
        // hash alike; a null date adds 0.
        return d == null ? 0 : (int)d.getTime() ^ (int)(d.getTime() >> 32);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("ScheduleEntry[");
        sb.append(region).append('/').append(version);
        sb.append(", date range: ").append(dateFrom).append(" : ").append(dateTo);
        sb.append(']');
        return sb.toString();
    }
}
