/*
 * Reports when an eight-character status value read from a provider changes: the first valid value
 * after a reset only sets the baseline, and a later different value counts as a change. Switching
 * providers, or resuming more than five seconds after a pause, resets the baseline.
 */
package studio.telrotro.dropish;

final class ArrivalSignal {
    static final String INITIAL = "SHY90000";

    private String marker, previous;
    private long pausedAt = -1;

    void pause(long now) { if (pausedAt < 0) pausedAt = now; }
    void stop() { marker = null; previous = null; pausedAt = -1; }

    boolean observe(String provider, String value, long now) {
        if (!valid(value) || provider == null) return false;
        if (!provider.equals(marker) || (pausedAt >= 0 && (now < pausedAt || now - pausedAt > 5_000))) {
            previous = null;
        }
        marker = provider;
        pausedAt = -1;
        return observe(value);
    }

    static boolean valid(String value) {
        if (value == null || value.length() != 8 || !value.startsWith("SHY9")) return false;
        for (int i = 4; i < 8; i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    boolean observe(String value) {
        if (!valid(value)) return false;
        // A prior value is needed, so the first valid reading after any reset returns false.
        boolean changed = previous != null && !previous.equals(value);
        previous = value;
        return changed;
    }
}
