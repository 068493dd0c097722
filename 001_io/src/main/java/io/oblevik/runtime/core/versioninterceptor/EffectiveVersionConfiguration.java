/*
 * Immutable description of how effective versions are chosen: explicit region version identifiers,
 * an effective date, both, or a forced snapshot list. The constructor is private, so instances
 * come only from the static factories. Each factory fills the parts it does not use with an empty
 * set, an empty list or a null date, and getDate wraps that date in an Optional.
 */
package io.oblevik.runtime.core.versioninterceptor;

import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Value;

@Value
public class EffectiveVersionConfiguration {
	Date date;
	Set<RegionVersionIdentifier> versionIdentifiers;
	/**
	 * True only for configurationForSnapshot, where the resolver returns the ids of
	 * allRegionVersionsOnlyForSnapshotExport and ignores the date and identifiers.
	 */
	boolean snapshotExportConfiguration;
	List<RegionVersion> allRegionVersionsOnlyForSnapshotExport;



	public static EffectiveVersionConfiguration withEffectiveVersions(Set<RegionVersionIdentifier> versionIdentifiers) {
		return new EffectiveVersionConfiguration(versionIdentifiers, null, false, List.of());
	}

	public static EffectiveVersionConfiguration withEffectiveDate(Date date) {
		return new EffectiveVersionConfiguration(Set.of(), date, false, List.of());

	}

	public static EffectiveVersionConfiguration withEffectiveVersionsAndDate(Set<RegionVersionIdentifier> versionIdentifiers, Date date) {
		return new EffectiveVersionConfiguration(versionIdentifiers, date, false, List.of());
	}

	public static EffectiveVersionConfiguration configurationForSnapshot(List<RegionVersion> forcedRegionVersions) {
		return new EffectiveVersionConfiguration(Set.of(), null, true, forcedRegionVersions);
	}

	private EffectiveVersionConfiguration(Set<RegionVersionIdentifier> versionIdentifiers, Date date, boolean snapshotExportConfiguration, List<RegionVersion> allRegionVersionsOnlyForSnapshotExport) {
		this.date = date;
		this.versionIdentifiers = versionIdentifiers;
		this.snapshotExportConfiguration = snapshotExportConfiguration;
		this.allRegionVersionsOnlyForSnapshotExport = allRegionVersionsOnlyForSnapshotExport;
	}
	public Optional<Date> getDate() {
		return Optional.ofNullable(date);
	}
}
