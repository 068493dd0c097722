/*
 * Holds at most one schedule per region name, keyed by region in a hash map.
 */
package io.oblevik.runtime.model.region;

import io.oblevik.runtime.model.Schedule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;

/**
 * Container for region specific schedules.
 *
 */
@EqualsAndHashCode
public class ScheduleContainer {

	 private Map<String, Schedule> regionToScheduleMapping = new HashMap<>();

	 /**
	  * Gets schedule for given region.
	  */
	 public Optional<Schedule> getSchedule(String region) {
		 
		 // A region with no schedule gives an empty Optional.
		 return Optional.ofNullable(regionToScheduleMapping.get(region));
	 }
	 
	 public Collection<Schedule> getSchedules() {
		    // Returns the map's live values view, so later add calls show through it.
		    return regionToScheduleMapping.values();
	 }
	 
	 /**
	  * Adds schedule to container.
	  */
	 public void add(String region, Schedule schedule) {
		 // Adding to a region that already has a schedule replaces the old one.
		 regionToScheduleMapping.put(region, schedule);
	 }
}
