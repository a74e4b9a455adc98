/*
 * Launches SparkActivity through Robolectric's full setup and then walks its decor view twice. The
 * first walk prints the visible texts depth-first, and the second renders the laid-out window into
 * a bitmap that is written out as a PNG.
 */
package ru.fendanex.onespark;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: runs SparkActivity under Robolectric as Android would, prints the texts and
 * buttons on its screen and saves a picture of it as target/spark-start.png. Not part of the test
 * run; start it with {@code mvn -q test -Dtest=SparkStart [-Dexperience=300]}.
 */
@RunWith(RobolectricTestRunner.class)
public class SparkStart {

    @Test public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SparkActivity.class);
        String experience = System.getProperty("experience");
        // Without the property the intent carries no extra; a non-numeric value throws
        // NumberFormatException before the activity is built.
        if (experience != null) intent.putExtra(SparkActivity.EXPERIENCE, Integer.parseInt(experience));
        SparkActivity activity = Robolectric.buildActivity(SparkActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        print(root);
        // setup() runs the activity through to resumed and visible, which gives the decor view its
        // size; createBitmap rejects a zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        File file = new File("target/spark-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button is checked before TextView because Button extends TextView; in the other order,
        // buttons would print as plain text with no brackets or disabled mark.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
