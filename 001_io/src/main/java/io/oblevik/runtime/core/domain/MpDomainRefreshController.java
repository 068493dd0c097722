/*
 * Decides when cached domain data must be reloaded by comparing last-update times from
 * DomainCacheDao with the ones it last recorded. wasSomethingChange checks three global timestamps
 * in a fixed order, domain elements, region versions and then definitions. The first one that
 * differs is stored and reported, so one call updates at most one of them. Per-profile times live
 * in timestampByProfile and are filled by the update methods, and getPossibleModification compares
 * fresh per-profile times against that map.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DateUtils;

@Slf4j
public class MpDomainRefreshController {

    /**
     * A null from the DAO is replaced with this epoch date, so the comparisons below always get a
     * non-null value.
     */
    private static final Date DATE_1970 = new Date(0L);

    protected final DomainCacheDao dao;
    protected Date mainTimestamp;
    protected Date regionVersionTimestamp;
    protected Date definitionTimestamp;
    /**
     * Read and written by several public methods; it is the only field here backed by a concurrent
     * map.
     */
    protected Map<String, Date> timestampByProfile = new ConcurrentHashMap<>();

    public MpDomainRefreshController(DomainCacheDao dao) {
        this.dao = dao;
    }

    public static String print(Date d) {
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }

    /**
     * An empty profile set returns false without querying the DAO. On a fresh instance all three
     * stored timestamps are null. So with nothing changing, the first three calls return true,
     * recording main, then region, then definition, and only the fourth call returns false.
     */
    public boolean wasSomethingChange(Set<String> profiles) {
        log.trace("enter wasSomethingChange()");

        if (profiles.isEmpty()) {
            log.trace("no profiles to update");
            return false;
        }

        Date lastUpdate = getLastUpdate();
        if (isDomainChanged(lastUpdate)) {
            log.trace("something to change found - mainTimestamp set to {}", lastUpdate);
            mainTimestamp = lastUpdate;
            return true;
        }
        lastUpdate = getRegionLastUpdate();
        if (isRegionChanged(lastUpdate)) {
            log.trace("something to change found - regionVersionTimestamp set to {}", lastUpdate);
            regionVersionTimestamp = lastUpdate;
            return true;
        }
        lastUpdate = getDomainDefinitionLastUpdate();
        if (isDefinitionChanged(lastUpdate)) {
            log.trace("something to change found - definitionTimestamp set to {}", lastUpdate);
            definitionTimestamp = lastUpdate;
            return true;
        }

        return false;
    }

    private boolean isDefinitionChanged(Date lastUpdate) {
        // definitionTimestamp starts null, and equals(null) is false, so the first check always
        // reports a change.
        return !lastUpdate.equals(definitionTimestamp);
    }

    private boolean isRegionChanged(Date lastUpdate) {
        if (log.isTraceEnabled()) {
            log.trace("isRegionChanged({}), regionVersionTimestamp {}", print(lastUpdate), print(regionVersionTimestamp));
        }

        // The lastUpdate null test never fires for values from getRegionLastUpdate, which turns
        // null into the epoch.
        return regionVersionTimestamp == null || Objects.isNull(lastUpdate) || lastUpdate.getTime() != regionVersionTimestamp.getTime();
    }

    private boolean isDomainChanged(Date lastUpdate) {
        return mainTimestamp == null || lastUpdate.getTime() != mainTimestamp.getTime();
    }

    private Date getDomainDefinitionLastUpdate() {
        Date lastUpdate = dao.getDomainDefinitionLastUpdate();
        if (lastUpdate == null) {
            lastUpdate = DATE_1970;
        }
        return lastUpdate;
    }

    private Date getRegionLastUpdate() {
        Date lastUpdate = dao.getRegionVersionLastUpdate();
        if (lastUpdate == null) {
            lastUpdate = DATE_1970;
        }
        return lastUpdate;
    }

    private Date getLastUpdate() {
        Date lastUpdate = dao.getDomainElementLastUpdate();
        if (lastUpdate == null) {
            lastUpdate = DATE_1970;
        }
        return lastUpdate;
    }

    /**
     * Marks a profile for reload when it appears in both the fresh map and the profiles set, and
     * its stored time is missing or different. Any stored profile missing from the fresh map is
     * also marked, whether or not it is in profiles.
     */
    public Set<String> getPossibleModification(Map<String, Date> lastUpdatesByProfile, Set<String> profiles) {
        log.trace("enter possibleModification({})", lastUpdatesByProfile);
        final Set<String> profilesToUpdate = new HashSet<>();
        for (Map.Entry<String, Date> lastUpdate : lastUpdatesByProfile.entrySet()) {
            final String profileKey = lastUpdate.getKey();
            final Date newTimestamp = lastUpdate.getValue();
            if (!profiles.contains(profileKey)) {
                continue;
            }
            final Date cachedTimestamp = timestampByProfile.get(profileKey);
            if (cachedTimestamp != null && cachedTimestamp.equals(newTimestamp)) {
                continue;
            }
            profilesToUpdate.add(profileKey);
        }
        for (Map.Entry<String, Date> savedLastUpdate : timestampByProfile.entrySet()) {
            if (!lastUpdatesByProfile.containsKey(savedLastUpdate.getKey())) {
                profilesToUpdate.add(savedLastUpdate.getKey());
            }
        }

        if (!profilesToUpdate.isEmpty()) {
            log.trace("these profiles should be reloaded: {}", profilesToUpdate);
        }
        return profilesToUpdate;
    }

    /**
     * A null or absent fresh time removes the profile's stored entry, so getPossibleModification
     * no longer reports it.
     */
    public void updateTimestampByProfile(Map<String, Date> lastUpdatesByProfile, String profile) {
        if (lastUpdatesByProfile.get(profile) != null) {
            timestampByProfile.put(profile, lastUpdatesByProfile.get(profile));
            if (log.isDebugEnabled()) {
                log.debug("{} last update set to: {}", profile, print(lastUpdatesByProfile.get(profile)));
            }
        } else {
            timestampByProfile.remove(profile);
            log.debug(" delete last update for: {}", profile);
        }
    }

    public Map<String, Date> getLastUpdatesByProfile() {
        return dao.getProfileLastUpdates();
    }

    public void updateTimestampsForProfile(String profileCode) {
        updateTimestampForProfile(profileCode, dao.getLastUpdateForProfile(profileCode));
    }

    /**
     * A null time is ignored and keeps any existing entry. Otherwise the value is truncated at the
     * millisecond field and stored as a new Date.
     */
    protected void updateTimestampForProfile(String profileCode, Date profileLastUpdate) {
        if (profileLastUpdate == null) {
            return;
        }
        Date lastUpdate = DateUtils.truncate(profileLastUpdate, Calendar.MILLISECOND);
        timestampByProfile.put(profileCode, lastUpdate);
        if (log.isTraceEnabled()) {
            log.trace("updateTimestampsForProfile - {}:{}", profileCode, print(lastUpdate));
        }
    }
}
