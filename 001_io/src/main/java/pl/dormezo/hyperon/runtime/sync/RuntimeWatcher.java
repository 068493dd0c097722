/*
 * Detects stale cache entries by comparing the database's elements and their last-update dates
 * with what the cache holds. doWatch fetches the overall newest last-update date and, only when it
 * is later than the stored timestamp, runs checkPossibleModification. That pass maps fresh
 * elements by id and invalidates cached elements that no longer exist. It invalidates and reloads
 * cached elements whose fresh date is newer, queues a WatcherEvent for each, advances the
 * timestamp and delivers the queued events to the listener. Subclasses supply data access and
 * cache operations through the abstract methods; lastUpdate must be set by doWatch before the
 * comparison reads it.
 */
package pl.dormezo.hyperon.runtime.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.runtime.sync.event.ElementType;
import pl.dormezo.hyperon.runtime.sync.event.EventType;
import pl.dormezo.hyperon.runtime.sync.event.WatcherEvent;
import pl.dormezo.hyperon.runtime.sync.event.WatcherEventListener;

public abstract class RuntimeWatcher extends BaseWatcher implements Runnable {

    /**
     * Newest last-update date accepted at the end of the previous comparison; null until the first
     * one, so the first non-null lastUpdate always triggers a check.
     */
    protected Date timestamp;

    protected WatcherEventListener eventListener;

    /**
     * Filled during a comparison pass and emptied by emitEvents, so events from one pass are never
     * delivered again in the next.
     */
    protected List<WatcherEvent> events = new ArrayList<>();

    /**
     * Overall newest date fetched by the current doWatch; it becomes the new timestamp and also
     * dates REMOVED events, which have no fresh element of their own.
     */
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
        // Skips the costly full fetch and comparison when nothing newer than the last accepted
        // date exists.
        if (possibleModification()) {
            checkPossibleModification();
        }
        log.debug("checking cache accuracy finished");
    }

    /*
     * porownujemy elementy pobrane z bazy z elementami w cache:
     * usuniete => invalidate, zmienione => reload, nastepnie emitujemy zdarzenia
     */
    public void checkPossibleModification() {
        if (log.isDebugEnabled()) {
            log.debug("newer last update: {}", print(lastUpdate));
        }
        allFresh = getAllLastUpdates();
        allCached = getAllCached();
        // Keyed by id so each cached element is matched in one lookup; with duplicate ids the
        // later list entry wins.
        Map<Integer, Trackable> freshMap = toMap(allFresh);
        log.trace("fetched {} fresh elements", freshMap.size());
        // partly accurate fresh -> cached synchronization
        invalidateOrReloadOldCache(allCached, freshMap);
        // Advanced only after the cache was brought in line, so the same lastUpdate will not
        // trigger another comparison.
        timestamp = lastUpdate;
        emitEvents();
        if (log.isDebugEnabled()) {
            log.debug("last update set to: {}", print(timestamp));
        }
    }

    /**
     * porownanie kolejnych elementow z cached vs freshdata.
     * nie istnieje w bazie => invalidate, istnieje w bazie ale ma nowsza date update => reload
     *
     * @param allCached
     * @param freshMap
     */
    private void invalidateOrReloadOldCache(List<Trackable> allCached, Map<Integer, Trackable> freshMap) {
        for (Trackable cached : allCached) {
            int id = cached.getId();
            Trackable fresh = freshMap.get(id);
            if (fresh == null) {
                // usuniety z repo, invalidate cache
                log.info("{} removed, invalidating...", cached);
                invalidate(id);
                // Dated with the overall lastUpdate because a removed element has no fresh date;
                // CHANGED events below use the fresh element's own date instead.
                addEvent(EventType.REMOVED, id, cached.getCode(), lastUpdate);
            } else if (isChanged(cached, fresh)) {
                // zmieniony, trzeba przeladowac
                log.info("{} is changed, reloading...", cached);
                reloadIfNecessary(fresh, id, cached);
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
        // The stale entry is dropped first so that reload starts from an empty slot for this id.
        invalidate(id);
        reload(id);
    }

    private String print(Trackable t) {
        return t.getCode() + "#" + t.getId() + " / " + print(t.getLastUpdate());
    }

    public void setEventListener(WatcherEventListener listener) {
        eventListener = listener;
    }

    private Map<Integer, Trackable> toMap(List<Trackable> list) {
        Map<Integer, Trackable> map = new HashMap<>();
        for (Trackable t : list) {
            map.put(t.getId(), t);
        }
        return map;
    }

    /**
     * wykryta mozliwa modyfikacja - nowszy last update niz przy poprzednim synchu
     *
     * @return
     */
    protected boolean possibleModification() {
        // True only for a non-null date strictly later than the stored one; for example, stored
        // 10:00 and fetched 10:05 gives true, while an equal 10:00 or a null fetched date gives
        // false.
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    /**
     * Package-private hook; today a change means only a newer fresh last-update date.
     */
    boolean isChanged(Trackable cached, Trackable fresh) {
        return isOutOfDate(cached, fresh);
    }

    private boolean isOutOfDate(Trackable cached, Trackable fresh) {
        boolean outOfDate = isOutOfDate(cached.getLastUpdate(), fresh.getLastUpdate());
        if (outOfDate) {
            log.info("cached element:{} is out of date, fresh date:{}",
                    cached.getLastUpdate(), fresh.getLastUpdate());
        }
        return outOfDate;
    }

    private boolean isOutOfDate(Date cached, Date fresh) {
        // pusty fresh last update nie jest traktowany jako zmiana
        if (fresh == null) {
            return false;
        }
        // A cached element without a date is out of date whenever the fresh one has a date;
        // otherwise only a strictly later fresh time counts, e.g. cached 1000 ms and fresh 1001
        // ms.
        return cached == null || fresh.getTime() > cached.getTime();
    }

    Date getTimestamp() {
        return timestamp;
    }

    private void addEvent(EventType type, int id, String code, Date timestamp) {
        WatcherEvent event = new WatcherEvent(getElementType(), type);
        event.setId(id);
        event.setCode(code);
        // A missing date is sent as 0 rather than null.
        event.setTimestamp(timestamp != null ? timestamp.getTime() : 0);
        events.add(event);
    }

    private void emitEvents() {
        if (events.isEmpty()) {
            return;
        }
        log.debug("detected {} events", events.size());
        // Without a listener the events are still cleared below and so are discarded.
        if (eventListener != null) {
            for (WatcherEvent event : events) {
                eventListener.onWatcherEvent(event);
            }
        }
        events.clear();
    }

    int getEventQueueSize() {
        return events.size();
    }

    public abstract Date getLastUpdate();

    public abstract List<Trackable> getAllLastUpdates();

    public abstract List<Trackable> getAllCached();

    public abstract void invalidate(int id);

    public abstract void reload(int id);

    public abstract ElementType getElementType();
}
