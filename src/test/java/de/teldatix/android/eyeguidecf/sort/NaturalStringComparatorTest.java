/*
 * Sorts four hall names with NaturalStringComparator and checks the exact resulting order.
 */
package de.teldatix.android.eyeguidecf.sort;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain android.app.Application instead of the app's own class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NaturalStringComparatorTest {
    @Test
    public void standNumbersSortByValue() {
        List<String> stands = Arrays.asList("Hall 10", "Hall 9", "Hall 1a", "Hall 01");
        stands.sort(new NaturalStringComparator());
        // Arrays.asList gives a fixed-size list, which can still be sorted in place; "Hall 01" is
        // expected after "Hall 9".
        assertEquals(Arrays.asList("Hall 1a", "Hall 9", "Hall 01", "Hall 10"), stands);
    }
}
