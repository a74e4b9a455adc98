/*
 * Gates four beacons by experience: beacon n opens at n × 100, so beacon 0 is open from the start.
 */
package ru.fendanex.onespark;

public final class TolkJourneyGate {
    public static final int BEACONS = 4;

    private TolkJourneyGate() {}

    public static int required(int beacon) {
        if (beacon < 0 || beacon >= BEACONS) throw new IllegalArgumentException("Unknown beacon");
        return beacon * 100;
    }

    /**
     * Keeps the larger of the two bests, with negative values counted as 0.
     */
    public static int remember(int savedBest, int currentBest) {
        return Math.max(Math.max(0, savedBest), Math.max(0, currentBest));
    }

    /**
     * Out-of-range beacons return false rather than throwing, because the range check runs before
     * required.
     */
    public static boolean unlocked(int beacon, int experience) {
        return beacon >= 0 && beacon < BEACONS && experience >= required(beacon);
    }
}
