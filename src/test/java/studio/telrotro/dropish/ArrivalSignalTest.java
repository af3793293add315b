/*
 * Checks that ArrivalSignal.observe returns true when a well-formed marker value changes from the
 * baseline kept for the same provider, and how pause spans affect that baseline.
 */
package studio.telrotro.dropish;

import org.junit.Test;

import static org.junit.Assert.*;

public class ArrivalSignalTest {
    @Test public void invalidValuesNewProviderAndLongPauseResetNothingOrTheBaseline() {
        ArrivalSignal signal = new ArrivalSignal();
        // Null, too short, too long, a wrong prefix and a non-digit tail are all rejected, and
        // none of them sets a baseline.
        for (String bad : new String[] {null, "SHY9000", "SHY900000", "SHX90000", "SHY9000a"}) {
            assertFalse(signal.observe("marker", bad, 0));
        }
        assertFalse(signal.observe(null, "SHY90000", 0));
        assertFalse("the first reading only sets the baseline", signal.observe("marker", "SHY90000", 0));
        assertFalse(signal.observe("marker", "SHY90000", 100));
        assertFalse(signal.observe("marker", "SHY9000x", 150));
        assertTrue(signal.observe("marker", "SHY90001", 200));

        assertFalse("a new provider resets the baseline", signal.observe("other", "SHY90002", 300));
        assertTrue(signal.observe("other", "SHY90003", 400));

        signal.pause(1_000);
        assertTrue("a short pause keeps the baseline", signal.observe("other", "SHY90004", 6_000));
        signal.pause(7_000);
        // Paused at 7,000 and read at 12,001 is a gap of 5,001 ms, so the baseline resets; 1,000
        // to 6,000 is exactly 5,000 and kept it.
        assertFalse("a pause over five seconds resets it", signal.observe("other", "SHY90005", 12_001));
        assertTrue(signal.observe("other", "SHY90006", 12_100));
    }
}
