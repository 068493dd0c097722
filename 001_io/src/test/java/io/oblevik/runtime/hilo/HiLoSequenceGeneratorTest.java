/*
 * Checks that HiLoSequenceGenerator hands out a block of ids for each value its DAO returns. It
 * asks the DAO again only after a block is used up, passing the sequence key each time.
 */
package io.oblevik.runtime.hilo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HiLoSequenceGeneratorTest {

    @Test
    void handsOutEachBlockOfTheDaoValueBeforeAskingForTheNext() {
        List<String> keys = new ArrayList<>();
        Iterator<Long> his = List.of(3L, 7L).iterator();
        HiLoSequenceGenerator generator = new HiLoSequenceGenerator("SEQ_BUNDLE", 3, key -> {
            keys.add(key);
            return his.next();
        });

        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ids.add(generator.getNextId());
        }

        // Trace with a block size of 3: hi 3 gives 9, 10 and 11 (3·3 to 3·3+2), then hi 7 gives 21
        // and 22. Five ids take two DAO calls.
        assertThat(ids).containsExactly(9L, 10L, 11L, 21L, 22L);
        assertThat(keys).containsExactly("SEQ_BUNDLE", "SEQ_BUNDLE");
    }
}
