/*
 * Issues ascending long ids from blocks and calls the IdentifierDao only when a block runs out.
 * allocate maps the dao value to a block of allocationSize ids and sets last just below it, and
 * getNextId pre-increments last. All fields start at 0, so the first call allocates.
 */
package io.oblevik.runtime.hilo;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates sequential ids with hi-lo algorithm.
 */
public class HiLoSequenceGenerator implements IdentifierGenerator {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final String sequenceName;
    private final int allocationSize;
    private final IdentifierDao dao;

    /**
     * Block state shared across calls; guarded by the synchronized getNextId, the only caller of
     * allocate.
     */
    private long min, max, last;

    public HiLoSequenceGenerator(final String sequenceName, final int allocationSize, final IdentifierDao dao) {
        this.sequenceName = sequenceName;
        this.allocationSize = allocationSize;
        this.dao = dao;
    }

    @Override
    public synchronized long getNextId() {
        // Example with allocationSize 50 and dao value 3: the block is 150 to 199, calls return
        // 150 through 199, and the call after 199 allocates again.
        if (last >= max) allocate();
        return ++last;
    }

    private void allocate() {
        final long unique = dao.getUniqueId(sequenceName);
        min = unique * allocationSize;
        max = min + allocationSize - 1;
        last = min - 1;
        if (log.isTraceEnabled()) {
            log.trace("allocated id buffer based on {}: [{} - {}]", sequenceName, min, max);
        }
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", "HiLo[", "]")
                .add(sequenceName)
                .add("alloc=" + allocationSize)
                .add("min=" + min)
                .add("max=" + max)
                .add("next=" + (last + 1))
                .toString();
    }
}
