package pl.dormezo.hyperon.runtime.core.versioninterceptor;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.hyperon.runtime.model.RegionVersion;
import pl.dormezo.hyperon.runtime.model.region.RegionVersionIdentifier;

/**
 * Defines how versions should be resolved when a user has not explicitly set them, but
 * they are effectively active. It's the part in model version provided's against user
 * selection.
 * A null value map to System Active Versions, where the notion of System Active version
 * is defined by {@link pl.dormezo.hyperon.runtime.version.system.SystemVersionProvider}
 */
@EqualsAndHashCode
@ToString
public final class EffectiveVersionConfiguration {

    /**
     * Effective date for which active versions are loaded from schedules or default
     * schedules when there is missing schedule for given date (Only active versions for
     * this moment in time are included)
     */
    private final Date date;
    /**
     * Which specific versions (per region) should be forced in resolution, the rest
     * is specified by above date. Only active versions for this moment in time are
     * included when not explicitly specified here
     */
    @Getter
    private final Set<RegionVersionIdentifier> versionIdentifiers;
    /**
     * Used only for special interceptor for snapshot resolution.
     */
    @Getter
    private final boolean snapshotExportConfiguration;

    /**
     * Used only for special interceptor for snapshot resolution.
     */
    @Getter
    private final List<RegionVersion> allRegionVersionsOnlyForSnapshotExport;

    /**
     * Creates a new instance of EffectiveVersionConfiguration for given versions.
     *
     * @param versionIdentifiers the modelVersions to be used in the EffectiveVersionConfiguration
     * @return a new EffectiveVersionConfiguration instance
     */
    public static EffectiveVersionConfiguration withEffectiveVersions(
            Set<RegionVersionIdentifier> versionIdentifiers) {
        return new EffectiveVersionConfiguration(versionIdentifiers, null, false, List.of());
    }

    /**
     * Creates a new instance of EffectiveVersionConfiguration with a given effective date.
     *
     * @param date the effective date to be used in the EffectiveVersionConfiguration
     * @return a new EffectiveVersionConfiguration instance
     */
    public static EffectiveVersionConfiguration withEffectiveDate(Date date) {
        return new EffectiveVersionConfiguration(Set.of(), date, false, List.of());
    }

    /**
     * Creates a new instance of EffectiveVersionConfiguration with the given modelVersions
     * and effective date.
     *
     * @param versionIdentifiers the modelVersions to be used in the EffectiveVersionConfiguration
     * @param date               the effective date to be used in the EffectiveVersionConfiguration
     * @return a new EffectiveVersionConfiguration instance
     */
    public static EffectiveVersionConfiguration withEffectiveVersionsAndDate(
            Set<RegionVersionIdentifier> versionIdentifiers, Date date) {
        return new EffectiveVersionConfiguration(versionIdentifiers, date, false, List.of());
    }

    /**
     * Creates a new instance of EffectiveVersionConfiguration with the given region versions
     * to be used.
     *
     * @param forcedRegionVersions forced region versions for snapshot resolution
     * @return a new EffectiveVersionConfiguration instance
     */
    public static EffectiveVersionConfiguration configurationForSnapshot(List<RegionVersion> forcedRegionVersions) {
        return new EffectiveVersionConfiguration(Set.of(), null, true, forcedRegionVersions);
    }

    private EffectiveVersionConfiguration(Set<RegionVersionIdentifier> versionIdentifiers, Date date,
            boolean snapshotExportConfiguration, List<RegionVersion> allRegionVersionsOnlyForSnapshotExport) {
        this.date = date;
        this.versionIdentifiers = versionIdentifiers;
        this.snapshotExportConfiguration = snapshotExportConfiguration;
        this.allRegionVersionsOnlyForSnapshotExport = allRegionVersionsOnlyForSnapshotExport;
    }

    public Optional<Date> getDate() {
        return Optional.ofNullable(date);
    }
}
