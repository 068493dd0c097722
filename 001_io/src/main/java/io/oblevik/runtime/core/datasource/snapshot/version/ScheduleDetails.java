/*
 * Carries one schedule row: when a region's version is valid within a profile.
 */
package io.oblevik.runtime.core.datasource.snapshot.version;

import java.util.Date;

import lombok.Builder;

@Builder
public record ScheduleDetails(String profile, String region, String version, Date validFrom, Date validTo) {
}
