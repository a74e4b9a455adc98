/*
 * Builds the Android drawables and views that paint this game's vector icons, small rule diagrams
 * and an animated sea backdrop. Most drawing goes through drawIcon, which strokes a named glyph in
 * a 32-unit box centred on a point and scales it to a requested size. The icon drawable, Diagram
 * and Symbol all call it with their own Paint, and drawIcon changes that paint's colour, stroke
 * and style, so callers set what they need after each call. The backdrop hands its painting to
 * SparkPresentation.drawSea and keeps itself animating.
 */
package ru.fendanex.onespark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

final class SparkUi {
    static final int MINT = Color.rgb(155, 232, 207), GOLD = Color.rgb(226, 190, 117);
    static final int RED = Color.rgb(245, 126, 119), PURPLE = Color.rgb(190, 159, 237);

    /**
     * Each draw reschedules the next one about 85 ms later while the drawable is visible. The sea
     * rect is reused across frames so a frame does not allocate. Alpha and colour filter are
     * ignored, and the drawable reports itself as opaque.
     */
    static Drawable seaBackdrop(SparkPresentation presentation) {
        return new Drawable() {
            final RectF sea = new RectF();
            // Invalidating triggers draw again, which queues this tick once more, so the loop runs
            // until the drawable stops being visible.
            final Runnable tick = () -> invalidateSelf();
            @Override public void draw(Canvas canvas) {
                sea.set(getBounds());
                presentation.drawSea(canvas, sea, SystemClock.uptimeMillis());
                // scheduleSelf goes through the drawable's Callback, so the animation only
                // advances while a host view has attached this drawable.
                if (isVisible()) scheduleSelf(tick, SystemClock.uptimeMillis() + 85L);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    /**
     * The returned drawable maps its bounds onto the 32-unit icon space and draws the glyph at 28
     * units. With size 64, the scale is 2 and the glyph box covers 56 px, leaving a 4 px margin on
     * each side.
     */
    static Drawable icon(String name, int color, int size) {
        Drawable drawable = new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG |
                    Paint.FILTER_BITMAP_FLAG);
            // Stays 255 (opaque) until setAlpha is called. It is applied through the layer rather
            // than the paint.
            int alpha = 255;
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // drawIcon sets the paint's colour, so the alpha is applied to the whole layer.
                canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha);
                canvas.translate(bounds.centerX(), bounds.centerY());
                canvas.scale(bounds.width() / 32f, bounds.height() / 32f);
                drawIcon(canvas, p, name, 0, 0, 28, color);
                // Pops the layer from saveLayerAlpha, compositing it with the stored alpha, and
                // undoes the translate and scale made after it.
                canvas.restore();
            }
            @Override public void setAlpha(int alpha) { this.alpha = alpha; }
            @Override public void setColorFilter(ColorFilter filter) {
                // The filter stays on the paint because drawIcon changes only colour, alpha,
                // stroke and style.
                p.setColorFilter(filter);
            }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        // Starts with a size×size bounds box, so the drawable can be placed without the caller
        // setting bounds first.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * k selects the glyph. Any name not matched, including "clock", falls through to a circle with
     * two hands. Shapes use coordinates of about ±14 around the origin, and the 2-unit stroke
     * width scales with s. A glyph is drawn at (cx, cy) with side s, and save and restore keep the
     * caller's canvas transform intact.
     */
    static void drawIcon(Canvas c, Paint p, String k, float cx, float cy, float s, int col) {
        c.save(); c.translate(cx, cy); c.scale(s / 32f, s / 32f); p.setColor(col); p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
        // Two footprints tilted -25°. "dash" adds two speed lines under them, drawn after the
        // rotation is restored so the lines stay horizontal.
        if (k.equals("step") || k.equals("dash")) { c.save(); c.rotate(-25f); c.drawRoundRect(-10, -9, -4, 3, 3, 3, p);
            c.drawOval(-10, 5, -4, 9, p); c.drawRoundRect(3, -3, 9, 9, 3, 3, p); c.drawOval(3, -9, 9, -5, p); c.restore();
            if (k.equals("dash")) { c.drawLine(-14, 10, -10, 10, p); c.drawLine(-14, 14, -6, 14, p); } }
        else if (k.equals("pulse") || k.equals("precision")) for (int i = 0; i < 2; i++)
                 { int x = -8 + i * 10; c.drawLine(x - 3, -9, x + 5, 0, p); c.drawLine(x + 5, 0, x - 3, 9, p); }
        else if (k.equals("flip") || k.equals("reverse")) { c.drawCircle(-7, -5, 7, p); c.drawLine(-11, -5, -3, -5, p);
            c.drawLine(-7, -9, -7, -1, p); c.drawCircle(7, 7, 7, p); c.drawLine(3, 7, 11, 7, p); }
        else if (k.equals("shell")) { Path pth = new Path(); pth.moveTo(0, -13); pth.lineTo(11, -8);
                pth.lineTo(9, 5); pth.quadTo(5, 11, 0, 14); pth.quadTo(-5, 11, -9, 5); pth.lineTo(-11, -8); pth.close();
                c.drawPath(pth, p); c.drawLine(-5, 0, -1, 5, p); c.drawLine(-1, 5, 6, -5, p); }
        else if (k.equals("echo")) { c.drawCircle(-5, -3, 9, p); p.setAlpha(120); c.drawCircle(6, 6, 9, p);
                p.setAlpha(255); c.drawLine(-8, -3, -2, -3, p); c.drawLine(-5, -6, -5, 0, p); }
        else if (k.equals("book")) { c.drawRoundRect(-13, -10, 13, 11, 3, 3, p); c.drawLine(0, -10, 0, 11, p);
                for (int i = 0; i < 3; i++) { float y = -5 + i * 5; c.drawLine(-9, y, -4, y, p); c.drawLine(4, y, 9, y, p); } }
        else if (k.equals("key")) { c.drawCircle(-6, -5, 7, p); c.drawLine(-1, 0, 12, 13, p); c.drawLine(8, 9, 12, 5, p);
                c.drawLine(4, 5, 8, 1, p); }
        else if (k.equals("lock")) { c.drawRoundRect(-10, -1, 10, 13, 3, 3, p); c.drawArc(-6, -12, 6, 6, 180, 180, false, p);
                c.drawCircle(0, 5, 1, p); c.drawLine(0, 6, 0, 9, p); }
        else if (k.equals("fire") || k.equals("danger")) { Path pth = new Path(); pth.moveTo(0, -14);
                pth.cubicTo(2, -3, 13, -6, 11, 5); pth.cubicTo(9, 16, -12, 16, -11, 4); pth.cubicTo(-10, 0, -5, -3, -4, -8);
                pth.lineTo(-2, -2); pth.close(); c.drawPath(pth, p); }
        else if (k.equals("exit")) { c.drawRoundRect(-11, -13, 8, 14, 3, 3, p); c.drawLine(-3, 0, 14, 0, p);
                c.drawLine(8, -6, 14, 0, p); c.drawLine(14, 0, 8, 6, p); }
        else if (k.equals("safe")) { c.drawArc(-13, -13, 13, 13, 25, 300, false, p);
                c.drawLine(-7, 0, -1, 6, p); c.drawLine(-1, 6, 10, -6, p); }
        else if (k.equals("camp")) { c.drawLine(-14, 11, 0, -12, p); c.drawLine(0, -12, 14, 11, p); c.drawLine(-14, 11, 14, 11, p);
                c.drawLine(0, -12, 0, 11, p); c.drawLine(0, 3, 6, 11, p); }
        else if (k.equals("monster")) { c.drawRoundRect(-10, -8, 10, 11, 4, 4, p); c.drawLine(-9, -8, -13, -13, p);
                c.drawLine(9, -8, 13, -13, p); c.drawLine(-5, -2, -2, -2, p); c.drawLine(2, -2, 5, -2, p);
                c.drawLine(-4, 6, 4, 6, p); }
        else if (k.equals("light")) { Path d = new Path(); d.moveTo(0, -14); d.lineTo(10, -2); d.lineTo(0, 14);
                d.lineTo(-10, -2); d.close(); c.drawPath(d, p); c.drawLine(-10, -2, 10, -2, p); c.drawLine(0, -14, 0, 14, p); }
        else if (k.equals("relay")) { c.drawCircle(0, 0, 12, p); c.drawCircle(0, 0, 7, p);
                c.drawLine(-4, 0, 4, 0, p); c.drawLine(0, -4, 0, 4, p); }
        else { c.drawCircle(0, 0, 12, p); c.drawLine(0, 0, 0, -8, p); c.drawLine(0, 0, 7, 4, p); }
        // Leaves the paint at full alpha in FILL style. Colour, stroke width, cap and join keep
        // this call's values.
        p.setAlpha(255); p.setStyle(Paint.Style.FILL); c.restore();
    }

    static final class Diagram extends View {
        /**
         * One paint is shared by the tiles, icons, arrows and label, so each helper sets the
         * colour and style it needs.
         */
        final String kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float density;

        Diagram(Context context, String kind) {
            // Density is cached for converting dp sizes in arrow, label and the icon-size cap.
            super(context); this.kind = kind; density = getResources().getDisplayMetrics().density;
            setContentDescription(description(kind));
        }

        /**
         * Used as the view's accessibility text. Kinds without a specific sentence get a generic
         * prefix followed by the raw kind name.
         */
        static String description(String kind) {
            if (kind.equals("precision")) return "Выбор: сдвинуть врага на одну или две клетки";
            if (kind.equals("shell")) return "Щит принимает первый удар";
            if (kind.equals("reverse")) return "Плюсовой импульс оставляет минусовое Эхо";
            if (kind.equals("dash")) return "Рывок через две свободные клетки";
            if (kind.equals("echo")) return "Импульс, один другой ход, повтор из старой клетки";
            if (kind.equals("pulse")) return "Искра толкает ближайшего врага по прямой к обрыву";
            return "Схема: " + kind;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The cell is small enough for four tiles across and for the 55% height limit. For a
            // 480×200 view, cell = min(110, 100) = 100, start = (480 − 400) / 2 = 40 and y = 90.
            float width = getWidth(), height = getHeight(), cell = Math.min(height * .55f, width / 4.8f);
            float y = height * .45f, start = (width - cell * 4) / 2f;
            // These kinds show one centred icon capped at 70% of the height or 58 dp, with no tile
            // row. It is red for danger, gold for camp and exit, and mint otherwise.
            if (kind.equals("shell") || kind.equals("danger") || kind.equals("safe") || kind.equals("camp")
                    || kind.equals("fire") || kind.equals("light") || kind.equals("relay")
                    || kind.equals("exit") || kind.equals("book") || kind.equals("clock")) {
                drawIcon(canvas, p, kind, width / 2f, height / 2f, Math.min(height * .7f, density * 58f),
                        kind.equals("danger") ? RED : kind.equals("camp") || kind.equals("exit") ? GOLD : MINT);
                return;
            }
            // Four dark tiles, each inset 2 px per side and 0.8 cell tall, centred on y.
            for (int i = 0; i < 4; i++) { p.setColor(Color.rgb(43, 65, 62));
                    canvas.drawRoundRect(start + i * cell + 2, y - cell * .4f, start + (i + 1) * cell - 2, y + cell * .4f, 5, 5, p); }
            // x is the centre of the first tile. Later icons sit at whole or fractional cell
            // offsets from it.
            float x = start + cell * .5f;
            // Pulse, then an arrow, then a clock for the waited turn, then the result on the last
            // tile: a flip icon for reverse, an echo icon for echo.
            if (kind.equals("echo") || kind.equals("reverse")) { drawIcon(canvas, p, "pulse", x, y, cell * .48f, MINT);
                arrow(canvas, x + cell * .45f, x + cell * 1.45f, y, MINT);
                drawIcon(canvas, p, "clock", x + cell * 1.65f, y, cell * .42f, GOLD);
                drawIcon(canvas, p, kind.equals("reverse") ? "flip" : "echo", x + cell * 3f, y, cell * .6f, PURPLE);
                label(canvas, kind.equals("reverse") ? "+     →     ход     →     −" : "удар    →    ход    →    повтор", width / 2f, height * .91f, 11 * density); }
            else if (kind.equals("step") || kind.equals("dash")) { drawIcon(canvas, p, "flip", x, y, cell * .55f, MINT);
                // For dash the arrow ends one cell further, matching the footprints placed on tile
                // 2 instead of tile 1.
                arrow(canvas, x + cell * .48f, x + cell + (kind.equals("dash") ? cell : 0) - cell * .2f, y, MINT);
                drawIcon(canvas, p, "step", x + cell * (kind.equals("dash") ? 2 : 1), y, cell * .5f, MINT);
                label(canvas, kind.equals("dash") ? "2 клетки · 1 ход" : "1 соседняя клетка", width / 2f, height * .91f, 11 * density); }
            else {
                drawIcon(canvas, p, "flip", x, y, cell * .5f, MINT); drawIcon(canvas, p, "monster", x + cell, y, cell * .55f, RED);
                arrow(canvas, x + cell * 1.4f, x + cell * (kind.equals("precision") ? 2.5f : 3f), y, GOLD);
                label(canvas, kind.equals("precision") ? "сдвиг 1  /  2" : kind.equals("inertia") ? "сдвиг: две клетки" : "+ от себя      − к себе", width / 2f, height * .91f, 11 * density);
            }
        }

        void arrow(Canvas c, float fx, float tx, float y, int color) {
            // Arrowhead arms are 5 dp back and 4 dp out from the tip. The paint is returned to
            // FILL for the tile and icon drawing that follows.
            p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2 * density);
            c.drawLine(fx, y, tx, y, p); c.drawLine(tx - 5 * density, y - 4 * density, tx, y, p);
            c.drawLine(tx - 5 * density, y + 4 * density, tx, y, p); p.setStyle(Paint.Style.FILL);
        }

        void label(Canvas c, String text, float x, float y, float size) {
            p.setColor(Color.rgb(205, 222, 215)); p.setTextSize(size); p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // Text wider than the view minus 12 dp is shrunk proportionally. For example, max 300
            // and width 360 give a size of size × 300/360.
            float width = p.measureText(text), max = getWidth() - 12 * density;
            if (width > max) p.setTextSize(size * max / width); c.drawText(text, x, y, p);
        }
    }

    /**
     * Draws one icon centred at 70% of the smaller side. It is red for danger, gold for exit, and
     * mint otherwise.
     */
    static final class Symbol extends View {
        final String kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Symbol(Context context, String kind) { super(context); this.kind = kind; }
        @Override protected void onDraw(Canvas canvas) {
            drawIcon(canvas, paint, kind, getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) * .7f,
                kind.equals("danger") ? RED : kind.equals("exit") ? GOLD : MINT);
        }
    }
}
