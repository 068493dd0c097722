/*
 * Keeps a profile and region's schedule entries in the order they were added. addEntry closes each
 * entry at the start of the next, and find returns the first entry whose half-open range
 * [dateFrom, dateTo) holds the date. Entries are expected in ascending dateFrom, since chaining
 * uses insertion order.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.tordetra.engine.util.Printer;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Mapped schedule.
 */
@EqualsAndHashCode
public class Schedule {
	
	/**
	 * Profile code.
	 */
	@Getter
	private final String profileCode;
	
	/**
	 * Region.
	 */
	@Getter
	private final String region;
	
	/**
	 * Schedule entries.
	 */
	private final List<ScheduleEntry> entries = new ArrayList<>();
	
	public Schedule(String profileCode, String region) {
		this.profileCode = profileCode;
		this.region = region;
	}
	
	public void addEntry(ScheduleEntry e) {
		this.entries.add(e);
		// fill automatically entry's date to
		int i = this.entries.size()-1;
		// From the second entry on, the previous entry's dateTo is overwritten with the new
		// entry's dateFrom. Entries starting at t1 and t2 give the first entry the range [t1, t2).
		// The last entry keeps its own dateTo, which stays open if null.
		if (i >= 1) {
			this.entries.get(i-1).setDateTo(this.entries.get(i).getDateFrom());
		}
	}
	
	/**
	 * The first match in insertion order wins, and a null bound is treated as open; the date
	 * itself must not be null.
	 */
	public Optional<ScheduleEntry> find(Date date) {
		return entries.stream()
				.filter(entry -> this.lowerCondition(date, entry.getDateFrom()) &&
						this.upperCondition(date, entry.getDateTo()))
				.findFirst();
	}
	
	private boolean lowerCondition(Date d, Date lowerBound) {
		// Inclusive lower bound.
		return lowerBound == null || lowerBound.getTime() <= d.getTime();
	}
	
	private boolean upperCondition(Date d, Date upperBound) {
		// Exclusive upper bound, so a date equal to the next entry's start matches only that next
		// entry.
		return upperBound == null || d.getTime() < upperBound.getTime();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MpSchedule[");
		sb.append("profileCode=").append(this.profileCode);
		sb.append(",region=").append(this.region);
		if (!this.entries.isEmpty()) {
			// Entries are printed only when some exist.
			sb.append(Printer.print(this.entries, "schedule entries"));
		}
		sb.append(']');
		return sb.toString();
	}

}
