/*
 * Drives a SparkBoardView over a real SparkPresentation under Robolectric, checking both touch
 * input and drawing. A tap projects a board cell's center to screen coordinates and dispatches a
 * down/up pair there, so it goes through the same projection the board draws with. Every action
 * the board emits is appended to a shared list, which the tests then compare.
 */
package ru.fendanex.onespark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class SparkBoardViewTest {
    private final SparkPresentation presentation = new SparkPresentation(RuntimeEnvironment.getApplication());
    /**
     * Collects the actions the board hands to its callback, in emission order; the test compares
     * its toString, so both order and format matter.
     */
    private final List<GameEngine.Action> handed = new ArrayList<>();
    private final SparkBoardView board = new SparkBoardView(RuntimeEnvironment.getApplication(), presentation, handed::add);

    @After public void release() { presentation.release(); }

    private void tap(int x, int y) {
        // Adding .5 aims at the cell's center rather than its corner, keeping the touch clear of
        // cell borders.
        float sx = board.projection.screenX(x + .5f, y + .5f), sy = board.projection.screenY(x + .5f, y + .5f);
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, sx, sy, 0));
    }

    @Test public void tapsNextToTheSparkMoveAndTwoAwayDash() {
        board.layout(0, 0, 320, 470);
        board.show(null, GameEngine.create(Rooms.all().get(0), 3, false, false));
        board.layoutBoard();
        // Of the four taps, only the first two are expected to hand an action, a MOVE to (2,3) and
        // a DASH to (2,2); the taps at (3,3) and (2,4) must add nothing.
        tap(2, 3);
        tap(2, 2);
        tap(3, 3);
        tap(2, 4);
        assertEquals("[MOVE(2,3), DASH(2,2)]", handed.toString());
    }

    @Test public void drawsTheRoomWithTheFireCountdown() {
        GameEngine.State state = GameEngine.create(Rooms.all().get(2), 3, true, true);
        board.layout(0, 0, 320, 470);
        board.show(null, state);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        ShadowCanvas record = shadowOf(canvas);
        boolean fireDigit = false;
        for (int i = 0; i < record.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = record.getDrawnTextEvent(i);
            // A "2" counts only if drawn within half a pixel of the point 0.3 cell right of and
            // below the center of cell (2,3); with a 40 px cell that point is 12 px right and 12
            // px down.
            fireDigit |= text.text.equals("2") && Math.abs(text.x - board.cx(2, 3) - board.projection.cell * .3f) < .5f
                    && Math.abs(text.y - board.cy(2, 3) - board.projection.cell * .3f) < .5f;
        }
        assertTrue(fireDigit);
        assertTrue(record.getDescription().contains("Bitmap at"));
    }
}
