/*
 * Draws one room in a projected view and turns taps into move or dash actions. show stores the
 * previous and new states and stamps the turn start. onDraw lays out the board and draws in
 * layers: cliff faces, island surface, ground, threat marks, tall sprites, actors, countdown
 * digits and effects. It keeps requesting frames until the 950 ms turn animation is over. The
 * island outline Path is cached and rebuilt only when the water pattern changes, with
 * islandVersion telling the presentation when it did. Taps are ignored while animating and are
 * mapped back to cells through the same projection.
 */
package ru.fendanex.onespark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One room drawn with SparkPresentation. A tap next to the Spark hands on a move, a tap two cells
 * away in a straight line a dash; the engine decides whether either is legal.
 */
final class SparkBoardView extends View {
    /**
     * SparkActivity passes its act method, which applies the action to the engine and calls show
     * again.
     */
    interface Act { void act(GameEngine.Action action); }
    static final long TURN_MILLIS = 950L;
    /** Cliff faces hang this fraction of a cell below the island's southern edge. */
    static final float RAISE = .28f;
    /** Room above the northern row for sprites that stand taller than their cell. */
    static final float HEADROOM = .35f;
    final SparkPresentation presentation;
    final Act act;
    /**
     * Reset from the view size and board dimensions by layoutBoard on each draw and each tap.
     */
    final SparkPresentation.Projection projection = new SparkPresentation.Projection(1f, 0f, 0f);
    final Paint digits = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single frame is refilled by EnemyMotion.sample for each enemy in turn.
     */
    final EnemyMotion.Frame frame = new EnemyMotion.Frame();
    final Path island = new Path();
    GameEngine.State before;
    GameEngine.State state;
    /**
     * The tile string with every cell except water replaced by '.', kept as the cache key for
     * island.
     */
    String islandTiles;
    int islandVersion;
    long turnStart;

    SparkBoardView(Context context, SparkPresentation presentation, Act act) {
        super(context);
        this.presentation = presentation;
        this.act = act;
        digits.setColor(Color.WHITE);
        digits.setTextAlign(Paint.Align.CENTER);
        digits.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        digits.setShadowLayer(3f, 0f, 1f, Color.BLACK);
    }

    /** Shows after; before, when given, is the state the turn started from and is animated away. */
    void show(GameEngine.State before, GameEngine.State after) {
        this.before = before;
        state = after;
        turnStart = SystemClock.uptimeMillis();
        // The mask is rebuilt, and its version raised, only when a cell has turned to water.
        String water = new String(after.tiles).replaceAll("[^~]", ".");
        if (!water.equals(islandTiles)) {
            islandTiles = water;
            islandVersion++;
            island.reset();
            for (int y = 0; y < after.height; y++) {
                for (int x = 0; x < after.width; x++) {
                    // The path is in cell units, one unit square per land cell; the presentation
                    // applies the projection.
                    if (after.tile(x, y) != '~') island.addRect(x, y, x + 1, y + 1, Path.Direction.CW);
                }
            }
        }
        invalidate();
    }

    /** Turn progress from 0 to 1; 1 when no turn is being animated. */
    float progress() {
        if (before == null) return 1f;
        // For example, 475 ms after show the progress is 475 / 950 = 0.5.
        return Math.min(1f, (SystemClock.uptimeMillis() - turnStart) / (float) TURN_MILLIS);
    }

    boolean animating() { return progress() < 1f; }

    void layoutBoard() {
        // The board fits width cells across and height × AXIS_YY + RAISE + HEADROOM cells down,
        // whichever gives the smaller cell, then shrinks by 4 %. The origin centres the board and
        // pushes it down by the headroom.
        float cell = Math.min(getWidth() / (float) state.width,
                getHeight() / (state.height * SparkPresentation.AXIS_YY + RAISE + HEADROOM)) * .96f;
        float boardHeight = cell * (state.height * SparkPresentation.AXIS_YY + RAISE + HEADROOM);
        projection.set(cell, (getWidth() - cell * state.width) / 2f,
                (getHeight() - boardHeight) / 2f + cell * HEADROOM);
    }

    /**
     * Screen position of the centre of cell (x, y); fractional inputs place actors between cells.
     */
    float cx(float x, float y) { return projection.screenX(x + .5f, y + .5f); }
    float cy(float x, float y) { return projection.screenY(x + .5f, y + .5f); }

    /**
     * Anything outside the board counts as water, so edge cells get shores and cliff faces.
     */
    static boolean water(GameEngine.State s, int x, int y) {
        return !GameEngine.inside(s, x, y) || s.tile(x, y) == '~';
    }

    static int sprite(GameEngine.Enemy.Kind kind) {
        switch (kind) {
            case RUSHER: return SparkPresentation.RUSHER;
            case WATCHER: return SparkPresentation.WATCHER;
            case SHOOTER: return SparkPresentation.SHOOTER;
            default: return SparkPresentation.GUARD;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until show has supplied a state and the view has a size.
        if (state == null || getWidth() == 0 || getHeight() == 0) return;
        layoutBoard();
        GameEngine.State s = state;
        float cell = projection.cell;
        float progress = progress();
        long time = SystemClock.uptimeMillis();
        for (int y = 0; y < s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                // Cliff faces go only under land cells whose southern neighbour is water or off
                // the board. The (x·37 + y·11) % 30 variant keeps each cell's look fixed from
                // frame to frame.
                if (s.tile(x, y) != '~' && water(s, x, y + 1)) {
                    presentation.drawTiltedTile(canvas, s.tile(x, y) == 'c' ? SparkPresentation.CRACKED
                            : SparkPresentation.FLOOR, cx(x, y), cy(x, y), cell, cell * RAISE, false, true,
                            (x * 37 + y * 11) % 30, time);
                }
            }
        }
        // Seeded by the room id's hash, so the surface of a given room is drawn the same way each
        // time.
        presentation.drawIslandSurface(canvas, island, s.width, s.height, s.roomId.hashCode(), projection,
                islandVersion);
        for (int y = 0; y < s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                char tile = s.tile(x, y);
                if (tile == '~') continue;
                float px = cx(x, y), py = cy(x, y);
                // Walls skip the ground slab but still get the grid and shore decoration.
                if (tile != '#') presentation.drawGroundSlab(canvas, px, py, cell, x * 31 + y * 17);
                presentation.drawGroundGrid(canvas, px, py, cell);
                presentation.drawShoreNature(canvas, px, py, cell, water(s, x, y - 1), water(s, x + 1, y),
                        water(s, x, y + 1), water(s, x - 1, y), x * 13 + y * 7, time);
                boolean onSpark = x == s.heroX && y == s.heroY;
                if (tile == 'c') presentation.drawGroundFeature(canvas, SparkPresentation.CRACKED, px, py, cell, false, x + y);
                if (tile == 'r') presentation.drawGroundFeature(canvas, s.relayComplete ? SparkPresentation.RELAY_LIT
                        : SparkPresentation.RELAY_UNLIT, px, py, cell, onSpark, x + y);
                // A fire cell whose countdown is 3 has just burnt: it shows as burning.
                if (tile == 'f') presentation.drawGroundFeature(canvas, SparkPresentation.EMBERS, px, py, cell,
                        GameEngine.fireCountdown(s, x, y) == 3, s.turn);
            }
        }
        // Marks go under the sprites, while their digits are drawn later by drawCountdowns.
        int[] soonest = drawMarks(canvas, s, cell);
        for (int y = 0; y < s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                float px = cx(x, y), py = cy(x, y);
                switch (s.tile(x, y)) {
                    case '#': presentation.drawSprite(canvas, SparkPresentation.WALL, px, py, cell * .95f, 1f); break;
                    case 'L': if (!s.carryingLight) presentation.drawSprite(canvas, SparkPresentation.LIGHT, px, py, cell * .6f, 1f); break;
                    case 'b': presentation.drawSprite(canvas, GameEngine.brazierLit(s, x, y) ? SparkPresentation.BRAZIER_LIT
                            : SparkPresentation.BRAZIER_UNLIT, px, py, cell * .7f, 1f); break;
                    case 'r': presentation.drawSprite(canvas, s.relayComplete ? SparkPresentation.RELAY_LIT
                            : SparkPresentation.RELAY_UNLIT, px, py, cell * .7f, 1f); break;
                    case 'f': presentation.drawSprite(canvas, GameEngine.fireCountdown(s, x, y) == 3 ? SparkPresentation.FIRE
                            : SparkPresentation.EMBERS, px, py, cell * .7f, 1f); break;
                    case 'E': presentation.drawPortal(canvas, px, py, cell * .9f, GameEngine.exitOpen(s)); break;
                    default: break;
                }
            }
        }
        // Actors come after the fixed sprites so they stand in front of them.
        drawActors(canvas, s, cell, progress);
        drawCountdowns(canvas, s, cell, soonest);
        drawEffects(canvas, s, cell, progress);
        // Frames are requested only until progress reaches 1; after that the view redraws only on
        // show or invalidation.
        if (progress < 1f) postInvalidateOnAnimation();
    }

    /**
     * Threat marks and the pulse's reach while a pulse is ready. Returns the soonest countdown of
     * each marked cell, -1 where there is none.
     */
    int[] drawMarks(Canvas canvas, GameEngine.State s, float cell) {
        // Indexed y × width + x, the same order drawCountdowns reads back.
        int[] soonest = new int[s.width * s.height];
        Arrays.fill(soonest, -1);
        for (GameEngine.Threat threat : GameEngine.threats(s)) {
            // Threats on cells that fail threatSurface get neither a mark nor a digit.
            if (!GameEngine.threatSurface(s, threat.x, threat.y)) continue;
            int color = threat.type.equals("fire") ? SparkUi.GOLD
                    : threat.type.equals("fragile") ? SparkUi.PURPLE : SparkUi.RED;
            presentation.drawPlaneMark(canvas, cx(threat.x, threat.y), cy(threat.x, threat.y), cell, color, .9f,
                    threat.delay != 1);
            int i = threat.y * s.width + threat.x;
            // Keeps the smallest delay per cell, for example delays 3 and then 1 leave 1.
            if (soonest[i] < 0 || threat.delay < soonest[i]) soonest[i] = threat.delay;
        }
        // The pulse's reach is shown only while pulseRecovery is 0.
        if (s.pulseRecovery == 0) {
            for (GameEngine.Cell reach : GameEngine.pulseReach(s)) {
                presentation.drawPlaneMark(canvas, cx(reach.x, reach.y), cy(reach.x, reach.y), cell, SparkUi.MINT, .7f, true);
            }
        }
        return soonest;
    }

    /** Written over the sprites, so a countdown stays readable under the Spark or an enemy. */
    void drawCountdowns(Canvas canvas, GameEngine.State s, float cell, int[] soonest) {
        digits.setTextSize(cell * .3f);
        for (int i = 0; i < soonest.length; i++) {
            if (soonest[i] < 0) continue;
            // For example, with width 7, index 16 is x = 2, y = 2.
            int x = i % s.width, y = i / s.width;
            canvas.drawText(String.valueOf(soonest[i]), cx(x, y) + cell * .3f, cy(x, y) + cell * .3f, digits);
        }
    }

    void drawActors(Canvas canvas, GameEngine.State s, float cell, float progress) {
        // A smoothstep of progress: 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1.
        float motion = progress * progress * (3f - 2f * progress);
        float heroX = s.heroX, heroY = s.heroY;
        List<GameEngine.Enemy> shown = new ArrayList<>(s.enemies);
        if (before != null) {
            heroX = before.heroX + (s.heroX - before.heroX) * motion;
            heroY = before.heroY + (s.heroY - before.heroY) * motion;
            // Enemies missing from the new state are drawn from the before state so their exit can
            // animate.
            for (GameEngine.Enemy gone : before.enemies) {
                boolean kept = false;
                for (GameEngine.Enemy e : s.enemies) kept |= e.id.equals(gone.id);
                if (!kept) shown.add(gone);
            }
        }
        for (GameEngine.Enemy e : shown) {
            EnemyMotion.sample(s, e.id, e.x, e.y, progress, frame);
            // Removed enemies vanish once the turn's animation is complete.
            if (!frame.visible || (frame.removed && progress >= 1f)) continue;
            float px = cx(frame.x, frame.y), py = cy(frame.x, frame.y);
            presentation.drawGroundShadow(canvas, px, py + cell * .12f, cell * frame.scale, frame.shadowAlpha);
            canvas.save();
            // Rotation is about the sprite's own point, and save and restore keep it from leaking
            // to later draws.
            canvas.rotate(frame.rotation, px, py);
            presentation.drawSprite(canvas, sprite(e.kind), px, py + (frame.drop - frame.lift) * cell,
                    cell * .8f * frame.scale, frame.alpha);
            canvas.restore();
        }
        float px = cx(heroX, heroY), py = cy(heroX, heroY);
        presentation.drawGroundShadow(canvas, px, py + cell * .12f, cell, 1f);
        presentation.drawSprite(canvas, SparkPresentation.SPARK, px, py, cell * .75f, 1f);
        if (s.carryingLight) presentation.drawSprite(canvas, SparkPresentation.LIGHT, px, py - cell * .5f, cell * .3f, 1f);
    }

    void drawEffects(Canvas canvas, GameEngine.State s, float cell, float progress) {
        // Effects exist only while a turn is animating.
        if (before == null || progress >= 1f) return;
        if (s.enemyMotions != null) {
            for (GameEngine.MotionEvent event : s.enemyMotions) {
                if (event.outcome == GameEngine.MotionOutcome.FALL) {
                    presentation.drawFallSplash(canvas, cx(event.toX, event.toY), cy(event.toX, event.toY), cell,
                            (progress - .45f) / .55f);
                }
            }
        }
        // Only a pulse leaves the pulse recovering; every other action clears it.
        if (s.pulseRecovery == 1) presentation.drawPulse(canvas, cx(s.heroX, s.heroY), cy(s.heroX, s.heroY), cell,
                progress / .6f, false);
        if (before.pendingEcho != null) presentation.drawPulse(canvas, cx(before.pendingEcho.x, before.pendingEcho.y),
                cy(before.pendingEcho.x, before.pendingEcho.y), cell, (progress - .25f) / .6f, true);
        // A burst marks picking up the light or winning the room, both centred on the Spark.
        boolean burst = (!before.carryingLight && s.carryingLight) || (!before.won && s.won);
        if (burst) presentation.drawLightBurst(canvas, cx(s.heroX, s.heroY), cy(s.heroX, s.heroY), cell, progress);
        for (int y = 0; y < s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                if (GameEngine.brazierLit(s, x, y) && !GameEngine.brazierLit(before, x, y)) {
                    presentation.drawLightBurst(canvas, cx(x, y), cy(x, y), cell, progress);
                }
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN is what makes the matching ACTION_UP arrive here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        // Taps during an animation are dropped, not queued.
        if (event.getAction() != MotionEvent.ACTION_UP || state == null || animating()) return true;
        layoutBoard();
        // floor keeps taps left of or above the board at negative cells instead of rounding them
        // to 0.
        int x = (int) Math.floor(projection.worldX(event.getX(), event.getY()));
        int y = (int) Math.floor(projection.worldY(event.getX(), event.getY()));
        int dx = Math.abs(x - state.heroX), dy = Math.abs(y - state.heroY);
        // Exactly one orthogonal step is a move and exactly two in a straight line is a dash; a
        // diagonal (1, 1) or anything farther is ignored.
        if (dx + dy == 1) act.act(GameEngine.Action.move(x, y));
        else if ((dx == 2 && dy == 0) || (dx == 0 && dy == 2)) act.act(GameEngine.Action.dash(x, y));
        else return true;
        // Reports a handled tap as a click, as Android expects of views that override
        // onTouchEvent.
        performClick();
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
