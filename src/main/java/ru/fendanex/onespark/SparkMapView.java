/*
 * Draws a scrollable map picture with four islands joined by dashed routes, each island having a
 * label plate with an icon, and reports a tapped island through a callback. layoutPicture scales
 * the art, clamps the scroll and places the picture rectangle. Drawing, touch handling and
 * accessibility scrolling each call it first, so their island positions match what is on screen.
 * The caller's open and complete arrays are read on every frame. While the view is shown, it
 * redraws itself every 100 ms to animate the glow.
 */
package ru.fendanex.onespark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.InputStream;

final class SparkMapView extends View {
    /**
     * Callback that receives the index of the island the user tapped.
     */
    interface Pick { void select(int index); }
    static final String[] TITLES = {"Туман", "Шторм", "Развилки", "Живые огни"};
    /**
     * Island centres as fractions of the picture's width and height. Index 0 sits lowest on the
     * map and index 3 highest.
     */
    static final float[] X = {0.70f, 0.33f, 0.72f, 0.34f};
    static final float[] Y = {0.69f, 0.43f, 0.255f, 0.085f};
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The constructor stores the caller's references to open and complete. Both must hold four
     * entries: the route loop reads open[3], and the island loop indexes X, Y and TITLES up to
     * open.length.
     */
    final boolean[] open;
    final boolean[] complete;
    final Pick pick;
    /**
     * Display density, used to turn dp values into pixels.
     */
    final float d;
    /**
     * Stays null if the asset cannot be decoded; the map then uses a 2:3 aspect and draws no
     * bitmap.
     */
    Bitmap art;
    /**
     * Where the art is drawn in view coordinates; its top is -scrollY.
     */
    RectF picture = new RectF();
    final Rect waterSource = new Rect();
    final RectF waterTarget = new RectF();
    int selected;
    /**
     * Heights covered by overlays at the top and bottom of the view. Taps outside the band between
     * them are ignored.
     */
    float overlayTop;
    float overlayBottom;
    /**
     * Distance in pixels that the picture has moved up, kept within 0 and scrollMaximum.
     */
    float scrollY;
    float scrollMaximum;
    float downY;
    float lastY;
    float downX;
    boolean dragging;
    /**
     * Set once the automatic scroll to the selected island has run. It is cleared by a resize, by
     * selected(), and by the first overlay insets.
     */
    boolean positioned;
    int laidWidth;
    int laidHeight;

    SparkMapView(Context context, boolean[] open, boolean[] complete, int selected, Pick pick) {
        super(context);
        this.open = open;
        this.complete = complete;
        this.selected = selected;
        this.pick = pick;
        d = getResources().getDisplayMetrics().density;
        // Any failure while loading is swallowed, leaving art null.
        try (InputStream input = context.getAssets().open("archipelago-v016.png")) {
            art = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {}
        setContentDescription("Карта четырёх маяков. Прокручивай карту вверх и вниз. Коснись острова, чтобы выбрать поход.");
        setVerticalScrollBarEnabled(true);
    }

    /**
     * Clearing positioned makes the next layout scroll to the new island.
     */
    void selected(int value) { selected = value; positioned = false; invalidate(); }

    void overlayInsets(float top, float bottom) {
        // A first call is recognised by overlayBottom still being 0. Later inset changes keep the
        // user's scroll position, but a call with bottom 0 makes the next call count as first
        // again.
        boolean first = overlayBottom == 0f;
        overlayTop = top;
        overlayBottom = bottom;
        if (first) positioned = false;
        invalidate();
    }

    /**
     * For a 400x800 view without art (aspect 2/3): baseHeight = 1080, drawWidth = 720,
     * drawHeight = 1080, so the picture overflows 160 px on each side and
     * scrollMaximum = 280 + overlayBottom + 24 dp.
     */
    void layoutPicture() {
        float aspect = art == null ? 2f / 3f : art.getWidth() / (float) art.getHeight();
        // The base height is at least 2.7 times the width, so on a typical portrait view the map
        // is taller than the view and needs scrolling.
        float baseHeight = Math.max(getHeight(), getWidth() * 2.7f);
        float drawWidth = Math.max(getWidth(), baseHeight * aspect);
        float drawHeight = drawWidth / aspect;
        scrollMaximum = Math.max(0f, drawHeight - getHeight() + overlayBottom + d * 24f);
        if (laidWidth != getWidth() || laidHeight != getHeight()) {
            positioned = false;
            laidWidth = getWidth();
            laidHeight = getHeight();
        }
        // Scroll once so the selected island sits in the visible area between the overlays.
        if (!positioned && overlayBottom > 0f) {
            float visibleBottom = getHeight() - overlayBottom;
            // desired is the screen y the island should land on: below the top overlay and a
            // margin above the bottom overlay. Island 0 gets a 22% margin instead of 10%. Example:
            // drawHeight 1080, height 800, overlays 100/200, d 1, selected 0 gives max(144,
            // 600-12-237.6) = 350.4. The scroll is then 745.2-350.4 = 394.8.
            float desired = Math.max(overlayTop + d * 44f, visibleBottom - d * 12f - drawHeight * (selected == 0 ? .22f : .10f));
            scrollY = Math.max(0f, Math.min(scrollMaximum, drawHeight * Y[selected] - desired));
            positioned = true;
        }
        // Clamped on every layout because scrollMaximum can shrink after a resize or an inset
        // change.
        scrollY = Math.max(0f, Math.min(scrollMaximum, scrollY));
        // The picture is centred horizontally, so any extra width is cropped equally on both
        // sides.
        picture.set((getWidth() - drawWidth) / 2f, -scrollY,
                (getWidth() + drawWidth) / 2f, drawHeight - scrollY);
    }

    float nx(int index) { return picture.left + X[index] * picture.width(); }
    float ny(int index) { return picture.top + Y[index] * picture.height(); }

    /**
     * The label plate is 136 dp wide, capped at 46% of the view width, and 30 dp tall. It sits 17
     * dp below the island.
     */
    RectF label(int index) {
        float width = Math.min(136f * d, getWidth() * .46f);
        float center = nx(index);
        // The plate is shifted 19 dp towards the middle of the map: left for islands on the right
        // half, right otherwise.
        float side = X[index] > .5f ? -19 : 19;
        // The plate's centre is clamped so the plate stays 6 dp inside both edges.
        float x = Math.max(6 * d + width / 2f, Math.min(getWidth() - width / 2f - 6 * d, center + side * d));
        float y = ny(index) + 17f * d;
        return new RectF(x - width / 2f, y, x + width / 2f, y + 30f * d);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutPicture();
        canvas.drawColor(Color.rgb(11, 32, 38));
        if (art != null) {
            // The bottom strip of the art is stretched over the whole view as background water.
            waterSource.set(0, (int)(art.getHeight() * .94f), art.getWidth(), art.getHeight());
            waterTarget.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(art, waterSource, waterTarget, paint);
            canvas.drawBitmap(art, null, picture, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * d);
        paint.setPathEffect(new DashPathEffect(new float[]{3f * d, 7f * d}, 0));
        // The three routes join islands 0-1, 1-2 and 2-3. Each is coloured by whether its
        // destination island is open.
        for (int i = 0; i < 3; i++) {
            paint.setColor(open[i + 1] ? Color.rgb(137, 220, 191) : Color.rgb(81, 109, 110));
            Path path = new Path();
            path.moveTo(nx(i), ny(i));
            float middle = (ny(i) + ny(i + 1)) / 2f;
            // Both control points lie at the midpoint height, so each curve leaves and arrives
            // vertically.
            path.cubicTo(nx(i), middle, nx(i + 1), middle, nx(i + 1), ny(i + 1));
            canvas.drawPath(path, paint);
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < open.length; i++) {
            float x = nx(i), y = ny(i);
            // The glow radius swings by ±2 dp over about 5.3 s (850·2π ms). Adding i offsets the
            // phase so the islands pulse out of step.
            float pulse = (float) Math.sin(SystemClock.uptimeMillis() / 850.0 + i) * 2f * d;
            // Completed islands glow, and so does the selected island if it is open.
            if (complete[i] || (i == selected && open[i])) {
                paint.setShader(new RadialGradient(x, y, 30f * d + pulse,
                        new int[]{Color.argb(135, 249, 207, 106), 0}, null, Shader.TileMode.CLAMP));
                canvas.drawCircle(x, y, 30f * d + pulse, paint);
                paint.setShader(null);
            }
            if (i == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * d);
                paint.setColor(SparkUi.GOLD);
                canvas.drawOval(x - 24f * d, y - 12f * d, x + 24f * d, y + 17f * d, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            RectF plate = label(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(d);
            paint.setColor(Color.argb(160, 196, 222, 202));
            // The leader line runs from just below the island to the plate's centre. Because the
            // plate lies below the island, the clamp puts the endpoint on the plate's top edge.
            canvas.drawLine(x, y + 12f * d, plate.centerX(), Math.max(plate.top, Math.min(plate.bottom, y)), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(225, 17, 43, 47));
            // The same rounded rectangle is filled and then outlined; gold marks the selected
            // island.
            canvas.drawRoundRect(plate, 9f * d, 9f * d, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(d);
            paint.setColor(i == selected ? SparkUi.GOLD : Color.rgb(60, 103, 99));
            canvas.drawRoundRect(plate, 9f * d, 9f * d, paint);
            paint.setStyle(Paint.Style.FILL);
            // The icon is a lock for a closed island, a safe for an open and completed one, and a
            // key for an open one still to complete.
            SparkUi.drawIcon(canvas, paint, open[i] ? (complete[i] ? "safe" : "key") : "lock",
                    plate.left + 15f * d, plate.centerY(), 15f * d,
                    open[i] ? SparkUi.MINT : Color.rgb(160, 180, 179));
            paint.setColor(open[i] ? Color.rgb(234, 243, 229) : Color.rgb(176, 194, 193));
            paint.setTextSize(12f * d);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(TITLES[i], plate.left + 28f * d, plate.centerY() + 4f * d, paint);
        }
        // This schedules the next frame of the pulse. The loop stops once the view or its window
        // is hidden, and the next invalidate starts it again.
        if (isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(100L);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning true on down claims the gesture, so move and up events follow.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = lastY = event.getY();
            downX = event.getX();
            dragging = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Once the finger has moved 8 dp vertically, the gesture counts as a drag until the
            // next down.
            if (Math.abs(event.getY() - downY) > 8f * d) dragging = true;
            if (dragging) {
                layoutPicture();
                // Moving the finger up raises scrollY. For example, lastY 500 and y 470 add 30 px.
                scrollY = Math.max(0f, Math.min(scrollMaximum, scrollY + lastY - event.getY()));
                // Stops an enclosing container from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                awakenScrollBars();
                invalidate();
            }
            lastY = event.getY();
            return true;
        }
        // A tap only counts if no drag happened, the finger ended within 12 dp of where it went
        // down, and the touch lies between the overlays.
        if (event.getAction() == MotionEvent.ACTION_UP && !dragging
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= 12f * d
                && event.getY() >= overlayTop && event.getY() <= getHeight() - overlayBottom) {
            layoutPicture();
            int winner = -1;
            float nearest = Float.MAX_VALUE;
            // Picks the island nearest the tap. A hit on its label plate, enlarged by 7 dp
            // vertically, counts as distance 0. On ties the lower index wins because the
            // comparison is strict.
            for (int i = 0; i < open.length; i++) {
                float distance = (float) Math.hypot(event.getX() - nx(i), event.getY() - ny(i));
                RectF plate = label(i);
                plate.inset(0f, -7f * d);
                if (plate.contains(event.getX(), event.getY())) distance = 0f;
                if (distance < nearest) { nearest = distance; winner = i; }
            }
            // The tap is ignored unless the nearest island is within 80 dp.
            if (winner >= 0 && nearest < 80f * d) {
                selected = winner;
                pick.select(winner);
                invalidate();
                performClick();
            }
        }
        return true;
    }

    /**
     * Returns true so the click always counts as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * The range is the view height plus scrollMaximum, so with an extent of getHeight() the offset
     * scrollY runs from 0 to the end.
     */
    @Override protected int computeVerticalScrollRange() {
        return (int)(getHeight() + scrollMaximum);
    }

    @Override protected int computeVerticalScrollOffset() { return (int) scrollY; }

    @Override protected int computeVerticalScrollExtent() { return getHeight(); }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setScrollable(true);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            layoutPicture();
            // Each accessibility scroll moves the map by 45% of the view height, clamped to the
            // scroll range.
            scrollY = Math.max(0f, Math.min(scrollMaximum,
                    scrollY + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1)
                            * getHeight() * .45f));
            invalidate();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
