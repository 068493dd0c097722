/*
 * Holds a time-ordered list of version entries for one profile and region, and finds the entry in
 * force at a given date. addEntry closes the previous entry's range at the new entry's start, so
 * entries must be added in ascending dateFrom order. find returns the first entry whose half-open
 * range [dateFrom, dateTo) holds the date, and a null bound is open-ended.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class Schedule {

    @Getter
    private final String profileCode;
    @Getter
    private final String region;
    private final List<ScheduleEntry> entries = new ArrayList<>();

    public Schedule(String profileCode, String region) {
        this.profileCode = profileCode;
        this.region = region;
    }

    public void addEntry(ScheduleEntry e) {
        entries.add(e);

        // Example: adding entries starting Jan 1 and then Mar 1 sets the first entry's dateTo to
        // Mar 1, while the newest entry keeps a null dateTo and stays open-ended.
        int i = entries.size() - 1;

        if (i >= 1) {
            entries.get(i - 1).setDateTo(entries.get(i).getDateFrom());
        }
    }

    /**
     * A date equal to a boundary belongs to the later entry, because the lower bound is inclusive
     * and the upper bound exclusive.
     */
    public Optional<ScheduleEntry> find(Date date) {
        return entries.stream().filter(e -> lowerCondition(date, e.getDateFrom()) && upperCondition(date, e.getDateTo())).findFirst();
    }

    private boolean lowerCondition(Date d, Date lowerBound) {
        return lowerBound == null || lowerBound.getTime() <= d.getTime();
    }

    private boolean upperCondition(Date d, Date upperBound) {
        return upperBound == null || d.getTime() < upperBound.getTime();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MpSchedule[");
        sb.append("profileCode=").append(profileCode);
        sb.append(",region=").append(region);

        if (!entries.isEmpty()) {
            sb.append(Printer.print(entries, "schedule entries"));
        }

        sb.append(']');
        return sb.toString();
    }
}
