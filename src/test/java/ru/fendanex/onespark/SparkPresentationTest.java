package ru.fendanex.onespark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertFalse(presentation.drawSprite(canvas, 16, 50f, 50f, 40f, 1f));
    }

    @Test public void playsACueOnceThePoolReportsItsSampleLoaded() throws Exception {
        Field field = SparkPresentation.class.getDeclaredField("sounds");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(presentation);
        presentation.setActive(true);
        presentation.playCue("step");
        assertFalse(shadowOf(pool).wasResourcePlayed(ru.fendanex.tolk.spark.R.raw.spark_step));
        shadowOf(pool).notifyResourceLoaded(ru.fendanex.tolk.spark.R.raw.spark_step, true);
        presentation.playCue("step");
        assertTrue(shadowOf(pool).wasResourcePlayed(ru.fendanex.tolk.spark.R.raw.spark_step));
    }
}
