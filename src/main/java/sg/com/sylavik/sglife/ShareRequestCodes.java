package sg.com.sylavik.sglife;

import java.util.HashSet;
import java.util.Set;

/**
 * Issues activity-result request codes from a fixed range and tracks the outstanding ones,
 * so stale or foreign results can be detected.
 */
final class ShareRequestCodes {
    private static final int FIRST = 4_000;
    private static final int LAST = 65_000;
    private final Set<Integer> outstanding = new HashSet<>();
    private int next = FIRST;

    /**
     * Issues codes 4000..65000 in rotation, skipping outstanding ones. It throws only when all
     * 61,001 are outstanding.
     */
    int issue() {
        for (int i = 0; i <= LAST - FIRST; i++) {
            int candidate = next;
            next = candidate == LAST ? FIRST : candidate + 1;
            if (outstanding.add(candidate)) return candidate;
        }
        throw new IllegalStateException("All native share results are pending");
    }

    boolean consume(int requestCode) {
        return outstanding.remove(requestCode);
    }
}
