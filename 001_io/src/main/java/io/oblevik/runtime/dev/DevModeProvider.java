/*
 * Caches per-user dev-mode data loaded through the DAO and answers region and version lookups
 * against the schedule cache. A user's open session stays cached until invalidateUser or
 * invalidateSessionCache drops it. The user view is reloaded once it is older than
 * USERVIEW_CACHE_TTL_SECONDS. DevModePerspective calls getRegionForElement and then the version
 * getters to build decorated element names.
 */
package io.oblevik.runtime.dev;

import io.oblevik.runtime.dao.DevModeJdbcDao;
import io.oblevik.runtime.dev.perspective.RuntimeSession;
import io.oblevik.runtime.dev.perspective.RuntimeSessionElement;
import io.oblevik.runtime.dev.perspective.RuntimeUserView;
import io.oblevik.runtime.model.ElementType;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.Schedule;
import io.oblevik.runtime.provider.MpScheduleProvider;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevModeProvider {

    private final Logger log = LoggerFactory.getLogger(getClass());

    public static final int USERVIEW_CACHE_TTL_SECONDS = 3;
    
    /**
     * Keyed by user name. A holder is stored even when the DAO found no open session, so a null
     * session is also kept until it is invalidated.
     */
    private final Map<String, SessionHolder> sessionCache = new ConcurrentHashMap<>();
    private final Map<String, UserViewHolder> userViewCache = new ConcurrentHashMap<>();
    private final MpScheduleProvider scheduleProvider;
	private final DevModeJdbcDao dao;
    
    public DevModeProvider(DevModeJdbcDao dao, MpScheduleProvider scheduleProvider) {
    	this.scheduleProvider = scheduleProvider;
		this.dao = dao;
	}

	/**
	 * Loads from the DAO only on a cache miss and reuses the holder afterwards, so session changes
	 * become visible only after invalidation.
	 */
	public RuntimeSession getSession(String user) {
        SessionHolder holder = sessionCache.get(user);
        if (holder == null) {
            RuntimeSession session = loadSession(user);
            holder = new SessionHolder(user, session);
            sessionCache.put(user, holder);
        }
        return holder.getSession();
    }

    public RuntimeUserView getUserView(String user) {
        UserViewHolder holder = userViewCache.get(user);
        // A view loaded at time t is reused through t+3000 ms and is reloaded and replaced on the
        // first call after that.
        if (holder == null || holder.isExpired(USERVIEW_CACHE_TTL_SECONDS)) {
            RuntimeUserView view = loadUserView(user);
            holder = new UserViewHolder(user, view);
            userViewCache.put(user, holder);
        }
        return holder.getUserView();
    }

    public void invalidateUser(String user) {
        sessionCache.remove(user);
        userViewCache.remove(user);
    }

    public void invalidateSessionCache() {
        log.debug("invalidating runtime session cache");
        sessionCache.clear();
    }

    /**
     * A create or update of the same code and type in the user's session overrides the schedule
     * and returns that element's profile and region. Otherwise the schedule's region is used, and
     * an empty result means neither source has a region.
     */
    Optional<RegionInfo> getRegionForElement(String code, String user, ElementType elementType) {
        Schedule schedule = scheduleProvider.cache().getSchedule(code, elementType);
        log.trace("found schedule: {}", schedule);
        String region = schedule != null ? schedule.getRegion() : null;
        String profileCode = schedule != null ? schedule.getProfileCode() : null;
        RuntimeSession session = getSession(user);
        if (session != null) {
            for(RuntimeSessionElement wse: session.findElements(code)) {
                if (wse.getElementType() == elementType && wse.isCreateOrUpdate()) {
                    return Optional.of(new RegionInfo(wse.getProfileCode(), wse.getRegion()));
                }
            }
        }
        return Objects.isNull(region) ? Optional.empty() : Optional.of(new RegionInfo(profileCode, region));
    }
    
    public RegionVersion getActiveVersion(String region) {
        return scheduleProvider.cache().getActiveVersion(region);
    }

    public RegionVersion getVersion(String region, String version) {
        return scheduleProvider.cache().getVersionData(region, version);
    }

    /**
     * Null when the user view has no version chosen for the region; otherwise the named version is
     * looked up in the schedule cache for that region.
     */
    public RegionVersion getUserVersion(String user, String region) {
        RuntimeUserView view = getUserView(user);
        String version = view.getVersion(region);
        if (version != null) {
            return getVersion(region, version);
        }
        return null;
    }

    public Date getSessionMaxLastUpdate() {
        return dao.getSessionMaxLastUpdate();
    }

 // --- private
    
    private RuntimeSession loadSession(String user) {
        long t = System.currentTimeMillis();
        RuntimeSession session = dao.getOpenSession(user);
        log.debug("runtime session for user {} loaded, time={}", user, System.currentTimeMillis() - t);
        return session;
    }

    private RuntimeUserView loadUserView(String user) {
        long t = System.currentTimeMillis();
        RuntimeUserView view = dao.getUserView(user);
        log.debug("runtime userview[{}] loaded, time={}", user, System.currentTimeMillis() - t);
        return view;
    }
 
}
