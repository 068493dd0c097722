/*
 * Base for watchers that find stale cache entries by comparing each cached element's last update
 * with a fresh list keyed by id. A run first reads the newest last update; only when it is later
 * than the stored timestamp are both lists loaded and compared. Missing ids are invalidated and
 * changed ones go to invalidateOrReload, with REMOVED or CHANGED events queued meanwhile. The
 * queued events are sent to the listener once the baseline timestamp has advanced. Subclasses
 * supply the data sources and cache actions, and may rely on allFresh and allCached while the
 * comparison is running.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.sync.event.ElementType;
import io.oblevik.runtime.sync.event.EventType;
import io.oblevik.runtime.sync.event.WatcherEvent;
import io.oblevik.runtime.sync.event.WatcherEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RuntimeWatcher extends BaseWatcher implements Runnable {
    /**
     * Newest last update already processed; null until the first comparison.
     */
    protected Date timestamp;
    protected WatcherEventListener eventListener;
    protected List<WatcherEvent> events = new ArrayList<WatcherEvent>();
    protected Date lastUpdate;
    protected List<Trackable> allFresh;
    protected List<Trackable> allCached;

    @Override
    public void doWatch() {
        log.debug("checking cache accuracy");
        lastUpdate = getLastUpdate();
        if (log.isDebugEnabled()) {
            log.debug("fetched max last update:{}", print(lastUpdate));
        }
        if (possibleModification()) {
            checkPossibleModification();
        }
        log.debug("checking cache accuracy finished");

    }

    /**
     * The order matters: the fresh and cached lists must be loaded before the comparison, because
     * isChanged overrides read them.
     */
    public void checkPossibleModification()  {
        if (log.isDebugEnabled()) log.debug("newer last update: {}", print(lastUpdate));
        allFresh = getAllLastUpdates();
        allCached = getAllCached();
        // If the fresh list repeats an id, the last entry wins.
        Map<Integer, Trackable> freshMap = toMap(allFresh);
        log.trace("fetched {} fresh elements", freshMap.size());

        invalidateOrReloadOldCache(allCached, freshMap);

        // The timestamp advances only after every invalidation, so a failure partway through
        // leaves it unchanged and the next run retries.
        timestamp = lastUpdate;
        emitEvents();
        if (log.isDebugEnabled()) log.debug("last update set to: {}", print(timestamp));
    }

    private void invalidateOrReloadOldCache(List<Trackable> allCached, Map<Integer, Trackable> freshMap) {
        for (Trackable cached : allCached) {
            int id = cached.getId();
            Trackable fresh = freshMap.get(id);
            if (fresh == null){
                log.info("{} removed, invalidating...", cached);
                invalidate(id);
                addEvent(EventType.REMOVED, id, cached.getCode(), lastUpdate);
            } else if(isChanged(cached, fresh)){
                log.info("{} is changed, reloading...", cached);
                reloadIfNecessary(fresh, id, cached);
                // The event carries the fresh update time, whereas a removal carries the overall
                // maximum.
                addEvent(EventType.CHANGED, id, cached.getCode(), fresh.getLastUpdate());
            }
        }
    }

    private void reloadIfNecessary(Trackable fresh, int id, Trackable cached) {
        log.info("[{} #{}] is out of date, reloading if necessary...", fresh.getCode(), id);
        if (log.isDebugEnabled()) {
            log.debug("  cached : {}", print(cached));
            log.debug("  fresh  : {}", print(fresh));
        }
        invalidateOrReload(id);
    }

    private String print(Trackable t) {
        return t.getCode() + "#" + t.getId() + " / " + print(t.getLastUpdate());
    }

    public void setEventListener(WatcherEventListener listener) {
        this.eventListener = listener;
    }

    private Map<Integer, Trackable> toMap(List<Trackable> list) {
        Map<Integer, Trackable> map = new HashMap<Integer, Trackable>();
        for (Trackable t : list) {
            map.put(Integer.valueOf(t.getId()), t);
        }
        return map;
    }

    protected boolean possibleModification() {
        // Example: timestamp 1000 and lastUpdate 1000 gives false, 1001 gives true; a null
        // lastUpdate never triggers a comparison.
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    boolean isChanged(Trackable cached, Trackable fresh) {
        return isOutOfDate(cached, fresh);
    }

    private boolean isOutOfDate(Trackable cached, Trackable fresh) {
        boolean outOfDate = isOutOfDate(cached.getLastUpdate(), fresh.getLastUpdate());
        if(outOfDate)
            log.info("cached element:{} is out of date, fresh date:{}", cached.getLastUpdate(), fresh.getLastUpdate());
        return outOfDate;
    }

    private boolean isOutOfDate(Date cached, Date fresh) {
        // A fresh element with no date is never stale, while a cached one with no date always is
        // when the fresh date exists.
        if (fresh == null) return false;
        return cached == null || fresh.getTime() > cached.getTime();
    }

    Date getTimestamp() {
        return timestamp;
    }


    /**
     * Adds synchronization event
     */
    private void addEvent(EventType type, int id, String code, Date timestamp) {
        WatcherEvent event = new WatcherEvent(getElementType(), type);
        event.setId(id);
        event.setCode(code);
        // A missing date is sent as 0.
        event.setTimestamp(timestamp != null ? timestamp.getTime() : 0L);
        events.add(event);
    }

    private void emitEvents() {
        if (events.isEmpty()) {
            return;
        }
        log.debug("detected {} events", events.size());
        // Without a listener, events are still cleared, so they are lost rather than kept.
        if (eventListener != null) {
            for (WatcherEvent e : events) eventListener.onWatcherEvent(e);
        }
        events.clear();
    }

    int getEventQueueSize() {
        return this.events.size();
    }

    public abstract Date getLastUpdate();

    public abstract List<Trackable> getAllLastUpdates();

    public abstract List<Trackable> getAllCached();

    public abstract void invalidate(int id);

    public abstract void invalidateOrReload(int id);

    public abstract ElementType getElementType();
}
