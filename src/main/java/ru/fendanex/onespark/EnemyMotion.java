/*
 * Builds one frame's pose for an enemy from the shared list of motion events, reading that list
 * without changing it. The events for the enemy are scanned in list order. Each event owns an even
 * share of its phase's progress window, in list order among that enemy's events of the same phase.
 * Movement events carry the pose forward. The first removing event, or the first event whose share
 * has not yet begun, ends the scan.
 */
package ru.fendanex.onespark;

/**
 * Converts an enemy's recorded motion events into one frame-local motion pose.
 * It does not mutate the state.
 */
public final class EnemyMotion {
    /**
     * Indexed by phase ordinal; with END, for example, ordinal 2 spans progress 0.495 to 0.705.
     */
    private static final float[] START = {0.055f, 0.285f, 0.495f, 0.705f};
    private static final float[] END = {0.285f, 0.495f, 0.705f, 0.855f};

    /**
     * Mutable output, reset to defaults on every sample call so no pose carries over between
     * frames.
     */
    public static final class Frame {
        public float x, y, drop, lift, rotation, scale = 1f, alpha = 1f, shadowAlpha = 1f;
        public boolean removed, falling, moving, visible = true;

        private void reset(float x, float y) {
            this.x = x; this.y = y; rotation = 0f; lift = 0f; drop = 0f;
            shadowAlpha = 1f; alpha = 1f; scale = 1f; removed = false; falling = false;
            moving = false; visible = true;
        }
    }

    private EnemyMotion() {}

    public static boolean sample(GameEngine.State state, String enemyId, float x, float y,
                                 float phaseProgress, Frame out) {
        out.reset(x, y);
        if (state.enemyMotions == null) return false;

        boolean found = false;
        float progress = clamp(phaseProgress);
        for (GameEngine.MotionEvent event : state.enemyMotions) {
            if (!sameId(enemyId, event.enemyId)) continue;
            // Only the first matching event sets the starting position.
            if (!found) {
                found = true;
                out.x = event.fromX;
                out.y = event.fromY;
            }
            int phaseIndex = event.phase.ordinal();
            int sameEnemy = 0, slot = 0;
            // Counts this enemy's events in the same phase and finds this event's rank by
            // reference, so two equal events still get separate slots. With two events in ordinal
            // 1, span is 0.105 and the second runs 0.39 to 0.495.
            for (GameEngine.MotionEvent other : state.enemyMotions) {
                if (other.phase == event.phase && sameId(enemyId, other.enemyId)) {
                    if (other == event) slot = sameEnemy;
                    sameEnemy++;
                }
            }
            float start = START[phaseIndex];
            float span = (END[phaseIndex] - start) / sameEnemy;
            float slotStart = start + span * slot;
            float slotEnd = slotStart + span;
            // Later events are not examined, so the pose reached so far is kept.
            if (progress < slotStart) return found;

            boolean hasPosition = event.fromX != event.toX || event.fromY != event.toY;
            // A falling move travels during the first 80% of its slot, leaving the rest for the
            // fall.
            float moveEnd = event.outcome == GameEngine.MotionOutcome.FALL && hasPosition
                    ? slotStart + span * 0.80f : slotEnd;
            float raw = hasPosition ? (progress - slotStart) / (moveEnd - slotStart) : 1f;
            float motion = hasPosition ? smooth(raw) : 1f;
            out.x = event.fromX + (event.toX - event.fromX) * motion;
            out.y = event.fromY + (event.toY - event.fromY) * motion;
            out.moving = hasPosition && progress < moveEnd;
            out.lift = out.moving
                    ? (float)Math.sin(motion * Math.PI)
                      * (event.phase == GameEngine.MotionPhase.RESPONSE ? 0.090f : 0.045f)
                    : 0f;
            if (event.outcome == GameEngine.MotionOutcome.MOVE) continue;

            // Removal ends at least 0.27 after the slot and 0.49 after it starts, capped at 0.995.
            // With slot 0.39 to 0.495 and no travel, that gives max(0.765, 0.88) = 0.88.
            float removeStart = hasPosition ? moveEnd : slotStart;
            float removeEnd = Math.min(0.995f,
                    Math.max(slotEnd + 0.270f, removeStart + 0.490f));
            float remove = clamp((progress - removeStart) / (removeEnd - removeStart));
            out.removed = true;
            out.falling = event.outcome == GameEngine.MotionOutcome.FALL;
            if (out.falling) {
                float dx = event.toX - event.fromX, dy = event.toY - event.fromY;
                float length = (float)Math.sqrt(dx * dx + dy * dy);
                if (length > 0f) { out.x += dx / length * 0.130f * remove; out.y += dy / length * 0.130f * remove; }
                out.drop = 0.950f * remove * remove;
                out.scale = 1f - smooth(remove) * 0.90f;
                // Leftward or upward falls rotate negatively.
                out.rotation = ((dx < 0 || dy < 0) ? -1 : 1) * (74f * remove * remove + 18f * remove);
                out.alpha = 1f - smooth((remove - 0.28f) / 0.72f);
                out.shadowAlpha = 1f - smooth(remove * 3f);
            } else {
                out.drop = remove * 0.070f;
                out.scale = 1f - smooth(remove) * 0.58f;
                out.rotation = (float)Math.sin(remove * Math.PI) * 9f;
                out.alpha = 1f - smooth(remove);
                out.shadowAlpha = out.alpha;
            }
            out.visible = out.alpha > 0.005f;
            // A removal is final for this enemy's pose.
            break;
        }
        return found;
    }

    private static boolean sameId(String a, String b) { return a == null ? b == null : a.equals(b); }
    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
    /**
     * Smoothstep 3v² − 2v³ on the clamped input, giving 0 at 0, 0.5 at 0.5 and 1 at 1.
     */
    private static float smooth(float v) { v = clamp(v); return v * v * (3f - 2f * v); }
}
