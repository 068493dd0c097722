/*
 * Collects the outcome of comparing two snapshots as three lists of created, updated and deleted
 * items. The lists are filled through the add methods and read back through the getters and the
 * has-checks.
 */
package io.oblevik.runtime.sync;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;

public class SyncResult<T> {

    private List<T> created;
    private List<T> updated;
    private List<T> deleted;

    /**
     * Each list starts empty, so every has-method returns false and toString prints only the
     * brackets until something is added.
     */
    public SyncResult() {
        this.created = new ArrayList<>(0);
        this.updated = new ArrayList<>(0);
        this.deleted = new ArrayList<>(0);
    }

    public void addCreated(T t) {
        created.add(t);
    }

    public void addUpdated(T t) {
        updated.add(t);
    }

    public void addDeleted(T t) {
        deleted.add(t);
    }

    /**
     * The getters hand out the live lists, so a caller that changes them changes this result too.
     */
    public List<T> getCreated() {
        return created;
    }

    public List<T> getDeleted() {
        return deleted;
    }

    public List<T> getUpdated() {
        return updated;
    }

    public boolean hasCreates() {
        return !created.isEmpty();
    }

    public boolean hasUpdates() {
        return !updated.isEmpty();
    }

    public boolean hasDeletes() {
        return !deleted.isEmpty();
    }

    public boolean hasAnyChanges() {
        return hasCreates() || hasUpdates() || hasDeletes();
    }

    @Override
    public String toString() {
        // Empty categories are skipped, so a result with nothing added prints as "SyncResult[]".
        StringBuilder sb = new StringBuilder("SyncResult[");
        if (!created.isEmpty()) {
            sb.append(Printer.print(created, "created"));
        }
        if (!updated.isEmpty()) {
            sb.append(Printer.print(updated, "updated"));
        }
        if (!deleted.isEmpty()) {
            sb.append(Printer.print(deleted, "deleted"));
        }
        sb.append(']');
        return sb.toString();
    }

}
