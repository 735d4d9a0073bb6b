/*
 * Checks VersionCheck's ordering through the sign of compareTo, which Compare reduces to -1, 0 or
 * 1.
 */
package com.privizo.TruPosture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionCheckTest {
    static int Compare(String version, String other) {
        return Integer.signum(new VersionCheck(version).compareTo(new VersionCheck(other)));
    }

    @Test
    public void partsCompareAsNumbersWithMissingPartsZeroAndStrayCharactersSkipped() {
        assertEquals(1, Compare("2.10.0", "2.4.0"));
        assertEquals(-1, Compare("2.3.9", "2.4.0"));
        assertEquals(1, Compare("3", "2.9.9"));
        assertEquals(0, Compare("2.4", "2.4.0"));
        assertEquals(-1, Compare("2.4", "2.4.1"));
        assertEquals(0, Compare("2.4.0\0\0", "2.4.0"));
        assertEquals(0, Compare("v2.4.0 ", "2.4.0"));
        // With the x skipped, the middle part reads as 0, so 2.x.5 compares as 2.0.5, below 2.0.6.
        assertEquals(-1, Compare("2.x.5", "2.0.6"));
    }
}
