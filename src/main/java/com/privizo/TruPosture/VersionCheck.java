/*
 * Splits a dot-separated version once, in the constructor. compareTo then walks the numeric parts
 * from left to right and returns at the first part that differs.
 */
package com.privizo.TruPosture;

/**
 * A dot-separated version such as "2.4.0", compared part by part as numbers, so 2.10.0 is newer
 * than 2.4.0. A missing part counts as 0, and a part counts as the number its digits make (0 when
 * it has none), so stray characters such as trailing NULs do not throw.
 */
public class VersionCheck implements Comparable<VersionCheck> {
    private String[] mParts;

    public VersionCheck(String version) {
        mParts = version.split("\\.");
    }

    private long GetPart(int index) {
        long value = 0;
        // An index past the end gives 0, so "2.4" equals "2.4.0".
        if (index < mParts.length) {
            // Non-digits are skipped rather than ending the number, so a part "1a2" reads as 12.
            for (char c : mParts[index].toCharArray()) {
                if (c >= '0' && c <= '9')
                    value = value * 10 + (c - '0');
            }
        }
        return value;
    }

    @Override
    public int compareTo(VersionCheck other) {
        // The loop runs to the longer part count. For 2.10 against 2.4, part 0 ties at 2 and part
        // 1 gives 10 > 4, so the result is positive.
        for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++) {
            int result = Long.compare(GetPart(i), other.GetPart(i));
            if (result != 0)
                return result;
        }
        return 0;
    }
}
