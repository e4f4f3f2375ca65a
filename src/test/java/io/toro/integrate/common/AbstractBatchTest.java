/*
 * Checks that AbstractBatch.of splits a list into consecutive chunks of the given size: five items
 * in steps of two give [1, 2], [3, 4] and a shorter last chunk [5].
 */
package io.toro.integrate.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class AbstractBatchTest {

    @Test
    void takesInStepsToTheEnd() {
        AbstractBatch<Integer> batch = AbstractBatch.of(Arrays.asList(1, 2, 3, 4, 5), 2);
        assertEquals(5, batch.totalItems());
        List<List<Integer>> taken = new ArrayList<>();
        while (batch.hasNext()) {
            // Each chunk is copied, so the comparison does not depend on the returned list after
            // later takes.
            taken.add(new ArrayList<>(batch.take()));
        }
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), taken);
        // Taking past the end throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, batch::take);
    }
}
