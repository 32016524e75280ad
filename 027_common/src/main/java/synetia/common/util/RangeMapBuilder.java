package synetia.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map from every integer of some closed ranges to a value, e.g. the columns of a
 * fixed-format source line to the name of the field they belong to.
 */
public class RangeMapBuilder {

    /** A closed range of integers, both ends included. */
    public static final class Range {
        private final int lower;
        private final int upper;

        private Range(int lower, int upper) {
            // lower == upper is allowed and maps a single integer.
            if (lower > upper) {
                throw new IllegalArgumentException("Invalid range: [" + lower + ".." + upper + "]");
            }
            this.lower = lower;
            this.upper = upper;
        }

        public static Range closed(int lower, int upper) {
            return new Range(lower, upper);
        }
    }

    private final Map<Integer, Object> map = new HashMap<>();

    /**
     * Maps every integer of the range to the value.
     *
     * @throws IllegalArgumentException when the range overlaps one put before
     */
    public RangeMapBuilder put(Range range, Object value) {
        // The whole range is checked before anything is put, so a failing put leaves the map
        // unchanged. E.g. closed(1,5) then closed(5,6) fails at 5.
        for (int i = range.lower; i <= range.upper; i++) {
            if (map.containsKey(i)) {
                throw new IllegalArgumentException("Overlapping ranges at " + i);
            }
        }
        for (int i = range.lower; i <= range.upper; i++) {
            map.put(i, value);
        }
        return this;
    }

    public Map<Integer, Object> build() {
        // A copy, so later puts do not change maps already built.
        return new HashMap<>(map);
    }
}
