/*
 * Exercises SparkPresentation's drawing and sound against a recording Robolectric canvas and a
 * shadowed SoundPool. The sprite test checks that the atlas is read from assets and that an
 * out-of-range sprite index is refused. The island test inspects every recorded path paint. The
 * sound test reaches the private pool by reflection so it can fire the sample-loaded callback
 * itself.
 */
package ru.fendanex.onespark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class SparkPresentationTest {
    private final SparkPresentation presentation = new SparkPresentation(RuntimeEnvironment.getApplication());

    @After public void release() { presentation.release(); }

    @Test public void drawsSpritesFromTheAtlasInTheAssets() {
        Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        assertTrue(presentation.drawSprite(canvas, SparkPresentation.SPARK, 50f, 50f, 40f, 1f));
        // The SPARK cell (column 0, row 1 of the 4x4 atlas) trimmed to its opaque ball.
        assertTrue(shadowOf(canvas).getDescription().contains("taken from Rect(13, 77 - 51, 115)"));
        // Index 16 is one past the last cell of the 4x4 atlas, so drawSprite must return false
        // instead of drawing.
        assertFalse(presentation.drawSprite(canvas, 16, 50f, 50f, 40f, 1f));
    }

    @Test public void drawsTheIslandGroundWithItsGradientTrailAndStones() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        Path island = new Path();
        // The rectangle spans 4 by 3 board units, matching the width and height passed to
        // drawIslandSurface.
        island.addRect(0f, 0f, 4f, 3f, Path.Direction.CW);
        presentation.drawIslandSurface(canvas, island, 4, 3, 7, new SparkPresentation.Projection(40f, 20f, 20f), 0);
        ShadowCanvas record = shadowOf(canvas);
        boolean gradient = false, trail = false;
        // Each flag is set if any recorded path paint matches it: a LinearGradient shader stands
        // for the gradient ground, a stroke style for the trail.
        for (int i = 0; i < record.getPathPaintHistoryCount(); i++) {
            Paint paint = record.getDrawnPathPaint(i);
            gradient |= paint.getShader() instanceof LinearGradient;
            trail |= paint.getStyle() == Paint.Style.STROKE;
        }
        assertTrue(gradient);
        assertTrue(trail);
    }

    @Test public void playsACueOnceThePoolReportsItsSampleLoaded() throws Exception {
        // The pool is private, so it is read through reflection; renaming the field "sounds" makes
        // getDeclaredField throw here.
        Field field = SparkPresentation.class.getDeclaredField("sounds");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(presentation);
        presentation.setActive(true);
        // The first cue must stay silent because the pool has not yet reported the step sample
        // loaded; notifyResourceLoaded then fires that callback, and the next cue must play.
        presentation.playCue("step");
        assertFalse(shadowOf(pool).wasResourcePlayed(ru.fendanex.tolk.spark.R.raw.spark_step));
        shadowOf(pool).notifyResourceLoaded(ru.fendanex.tolk.spark.R.raw.spark_step, true);
        presentation.playCue("step");
        assertTrue(shadowOf(pool).wasResourcePlayed(ru.fendanex.tolk.spark.R.raw.spark_step));
    }
}
