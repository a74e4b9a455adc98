/*
 * Checks how EnemyMotion.sample turns the enemy motion events from one pulse into animation values
 * for each frame. Each test builds a one-row room with a single guard through pulsed. It then
 * samples that guard into a reused Frame at rising progress values and asserts its position,
 * flags, lift, drop and scale. The helper applies exactly one pulse, so every sampled motion comes
 * from that single turn.
 */
package ru.fendanex.onespark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyMotionTest {

    /**
     * Puts the hero at (0,0) and a guard at (guardX,0) on the given row, creates a state with 3
     * hit points, and applies one pulse. The returned state holds the motion events that sample
     * reads.
     */
    private static GameEngine.State pulsed(String row, int guardX) {
        GameEngine.Room room = new GameEngine.Room("motion", "Motion", "", new String[]{row}, 0, 0,
                new GameEngine.Enemy("guard", GameEngine.Enemy.Kind.GUARD, guardX, 0, 2, 0, 1, 2));
        return GameEngine.act(GameEngine.create(room, 3, true, false), GameEngine.Action.pulse());
    }

    @Test public void aPushedEnemySlidesToItsNewCell() {
        // On an open five-cell row the pulse pushes the guard from x=1 to x=3. The 3f, 0f
        // arguments are its resting cell, yet at progress 0 the frame still shows the old x=1, and
        // true means a motion was found.
        GameEngine.State state = pulsed(".....", 1);
        EnemyMotion.Frame frame = new EnemyMotion.Frame();
        assertTrue(EnemyMotion.sample(state, "guard", 3f, 0f, 0f, frame));
        assertEquals(1f, frame.x, 0f);
        float previous = frame.x;
        // Float steps build up rounding error, so the loop may stop just short of 1. The only
        // check is that x never moves backwards.
        for (float progress = .1f; progress <= 1f; progress += .1f) {
            EnemyMotion.sample(state, "guard", 3f, 0f, progress, frame);
            assertTrue(frame.x >= previous);
            previous = frame.x;
        }
        // Partway through the slide, at progress .15, the guard is flagged as moving and raised by
        // a positive lift.
        EnemyMotion.sample(state, "guard", 3f, 0f, .15f, frame);
        assertTrue(frame.moving);
        assertTrue(frame.lift > 0f);
        EnemyMotion.sample(state, "guard", 3f, 0f, 1f, frame);
        assertEquals(3f, frame.x, 0f);
        assertFalse(frame.moving || frame.removed);
        assertTrue(frame.visible);
    }

    @Test public void aFallingEnemyShrinksAndDisappears() {
        // The chasm '~' at x=2 is the guard's push target, so this motion ends in a fall instead
        // of a slide.
        GameEngine.State state = pulsed("..~", 1);
        EnemyMotion.Frame frame = new EnemyMotion.Frame();
        EnemyMotion.sample(state, "guard", 1f, 0f, .05f, frame);
        assertTrue(frame.visible);
        assertFalse(frame.removed);
        // Halfway through, the guard is already removed and falling but still drawn, sinking (drop
        // > 0) and shrinking (scale < 1).
        EnemyMotion.sample(state, "guard", 1f, 0f, .5f, frame);
        assertTrue(frame.removed && frame.falling && frame.visible);
        assertTrue(frame.drop > 0f && frame.scale < 1f);
        // At full progress the fallen guard is no longer visible.
        EnemyMotion.sample(state, "guard", 1f, 0f, 1f, frame);
        assertTrue(frame.removed);
        assertFalse(frame.visible);
    }

    @Test public void anEnemyWithoutMotionKeepsItsCell() {
        GameEngine.State state = pulsed("..~", 1);
        EnemyMotion.Frame frame = new EnemyMotion.Frame();
        // When no event matches the id, sample returns false and leaves the given cell (4,2) in
        // the frame as visible.
        assertFalse(EnemyMotion.sample(state, "other", 4f, 2f, .5f, frame));
        assertEquals(4f, frame.x, 0f);
        assertEquals(2f, frame.y, 0f);
        assertTrue(frame.visible);
        // A null motion list is treated as no match instead of failing.
        state.enemyMotions = null;
        assertFalse(EnemyMotion.sample(state, "guard", 4f, 2f, .5f, frame));
    }
}
