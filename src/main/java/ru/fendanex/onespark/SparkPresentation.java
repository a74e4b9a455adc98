/*
 * Draws a tile-based island scene on an Android Canvas and plays its sound cues. The constructor
 * decodes four asset bitmaps, measures the trimmed bounds of the 16 sprites in a 4×4 atlas, builds
 * 24 slab outlines and loads the cue samples into a SoundPool. Drawing methods take a Canvas and
 * screen positions, mostly with a cell size from a Projection that maps world cells to pixels.
 * They cache geometry, shaders and crop rectangles in fields until their inputs change. Most
 * drawing methods share effectPaint and foamPaint, and those that touch effectPaint leave it in
 * FILL style. Audio state sits behind one lock, and cues or the looping ambience play only while
 * the presenter is active, not muted and not released.
 */
package ru.fendanex.onespark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Canvas renderer for Spark: sprite atlas, painted lighthouse and sea artwork,
 * procedural ground and effects, plus the sound cues.
 */
public final class SparkPresentation {

    /**
     * Sprite indices into the atlas, read row-major across a 4×4 grid: index i sits in column i %
     * 4 and row i / 4, so EXIT (3) is the last cell of the top row and FIRE (15) the bottom-right
     * one. drawGroundFeature and drawTiltedTile also compare tile kinds against these values.
     */
    public static final int FLOOR = 0;
    public static final int CRACKED = 1;
    public static final int WALL = 2;
    public static final int EXIT = 3;
    public static final int SPARK = 4;
    public static final int GUARD = 5;
    public static final int RUSHER = 6;
    public static final int WATCHER = 7;
    public static final int SHOOTER = 8;
    public static final int LIGHT = 9;
    public static final int BRAZIER_UNLIT = 10;
    public static final int BRAZIER_LIT = 11;
    public static final int RELAY_UNLIT = 12;
    public static final int RELAY_LIT = 13;
    public static final int EMBERS = 14;
    public static final int FIRE = 15;

    /** Axes of the dimetric projection from world to screen coordinates. */
    public static final float AXIS_XY = 0f;
    /**
     * Both cross terms are zero, so world x moves only along screen x and world y only down the
     * screen, shortened to 0.74 of a cell; a projected cell is therefore a flat rectangle 1 × 0.74
     * cells.
     */
    public static final float AXIS_YX = 0f;
    public static final float AXIS_YY = 0.74f;

    /**
     * Mutable world-to-screen mapping: one world unit spans cell pixels and world (0, 0) lands at
     * (originX, originY). drawIslandSurface rebuilds the same terms as a Matrix, so a change to
     * the forward formulas has to be mirrored there.
     */
    public static final class Projection {
        public float cell;
        public float originX;
        public float originY;

        public Projection(float cell, float originX, float originY) {
            set(cell, originX, originY);
        }

        public void set(float cell, float originX, float originY) {
            this.cell = cell;
            this.originX = originX;
            this.originY = originY;
        }

        /**
         * With cell 100 and origin (50, 20), world (2, 3) maps to screen x 50 + 100·2 = 250 and,
         * through screenY, y 20 + 100·(0.74·3) = 242.
         */
        public float screenX(float x, float y) {
            return originX + cell * (x + AXIS_XY * y);
        }

        public float screenY(float x, float y) {
            return originY + cell * (AXIS_YX * x + AXIS_YY * y);
        }

        /** Maps a screen point back to world x. */
        public float worldX(float screenX, float screenY) {
            // Inverts the 2×2 axis matrix on the offset measured in cells; the shared denominator
            // is its determinant. Tracing screen (250, 242) back with cell 100 and origin (50,
            // 20): u = 2, v = 2.22, world x = 2·0.74 / 0.74 = 2. A zero cell divides by zero and
            // yields infinities or NaN, so cell must be positive.
            float u = (screenX - originX) / cell;
            float v = (screenY - originY) / cell;
            return (u * AXIS_YY - v * AXIS_XY) / (AXIS_YY - AXIS_XY * AXIS_YX);
        }

        public float worldY(float screenX, float screenY) {
            float u = (screenX - originX) / cell;
            float v = (screenY - originY) / cell;
            // Same inverse on the y row: v = 2.22 from the point above gives world y = 2.22 / 0.74
            // = 3.
            return (v - u * AXIS_YX) / (AXIS_YY - AXIS_XY * AXIS_YX);
        }
    }

    /**
     * Grid density of the bitmap mesh that moves the sea artwork: 12 columns by 24 rows of quads.
     */
    private static final int SEA_COLUMNS = 12;
    private static final int SEA_ROWS = 24;

    /**
     * Any of these bitmaps may be null when the asset is missing or unreadable; the drawing paths
     * check before using them.
     */
    private final Bitmap atlas;
    private final Bitmap lighthouse;
    private final Bitmap cliff;
    private final Bitmap seaArtwork;
    /**
     * One x,y pair per mesh vertex: (12 + 1) × (24 + 1) points, 650 floats in all, rewritten on
     * each drawSea call.
     */
    private final float[] seaVertices = new float[(SEA_COLUMNS + 1) * (SEA_ROWS + 1) * 2];
    private final RectF seaArtworkTarget = new RectF();
    private final Paint seaArtworkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path[] seaDrifts = new Path[] { new Path(), new Path(), new Path() };
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint seaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimScenePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint rockPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint closedPortalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint lighthouseBeamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint slabTexturePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * 24 fixed slab outlines in cell-relative units, their copies scaled to the current cell size,
     * and the matching crack strokes; a slab kind selects one slot in all three arrays.
     */
    private final Path[] slabShapes = new Path[24];
    private final Path[] slabPixels = new Path[24];
    private final Path[] slabCracks = new Path[24];
    private final Rect slabSource = new Rect();
    private final RectF slabTarget = new RectF();
    private final Matrix slabTransform = new Matrix();
    /**
     * Cell size the slabPixels and slabCracks were last built for; it starts at 0, so the first
     * drawGroundSlab call with a positive cell builds them.
     */
    private float slabCell;
    private final Paint[] groundVariation = new Paint[6];
    /**
     * Inputs from which the world-space ground geometry in groundTrail, the stone paths and
     * groundVariation was last built.
     */
    private boolean groundReady;
    private int groundWidth;
    private int groundHeight;
    private int groundSeed;
    /**
     * Per-channel multipliers for the cliff texture: the front face loses a tenth of its red and
     * gains 2% green and blue, while rockSideTint darkens red, green and blue to 60%, 73% and 76%.
     */
    private final ColorMatrixColorFilter rockFrontTint = new ColorMatrixColorFilter(
            new ColorMatrix(new float[] {
                    0.9f, 0f, 0f, 0f, 0f,
                    0f, 1.02f, 0f, 0f, 0f,
                    0f, 0f, 1.02f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
            }));
    private final ColorMatrixColorFilter rockSideTint = new ColorMatrixColorFilter(
            new ColorMatrix(new float[] {
                    0.6f, 0f, 0f, 0f, 0f,
                    0f, 0.73f, 0f, 0f, 0f,
                    0f, 0f, 0.76f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
            }));
    /**
     * Trimmed source rectangles of the 16 atlas cells, filled once by prepareSpriteSources.
     */
    private final Rect[] spriteSources = new Rect[16];
    private final Rect sceneSource = new Rect();
    private final RectF spriteTarget = new RectF();

    private final Path seaFoam = new Path();
    private final Path ray = new Path();
    private final Path plane = new Path();
    private final Path face = new Path();
    private final Path coastFoam = new Path();
    private final Path lightBeam = new Path();
    private final Path groundTrail = new Path();
    private final Path groundStoneLight = new Path();
    private final Path groundStoneDark = new Path();
    private final Path islandPixelMask = new Path();
    private final Path groundPixelTrail = new Path();
    private final Path groundPixelStoneLight = new Path();
    private final Path groundPixelStoneDark = new Path();
    /**
     * World-to-pixel matrix and the pixel-space copies of the ground paths, recomputed only when
     * the mask or Projection changes.
     */
    private final Matrix groundTransform = new Matrix();
    private final float[] groundTransformValues = new float[9];
    private Path cachedIslandMask;
    /**
     * Identity and version of the island path last transformed; only the reference and this number
     * are compared, so a caller that edits the same Path object in place must pass a new
     * maskVersion.
     */
    private int cachedMaskVersion = -1;
    private float groundCell;
    private float groundOriginX;
    private float groundOriginY;
    private final Path distantShore = new Path();
    private final Path seaRock = new Path();
    private final Matrix rockMatrix = new Matrix();
    private final float[] targetCorners = new float[8];
    private final float[] rockSourceCorners = new float[8];
    private final float[] rockTargetCorners = new float[8];
    private final RectF cachedSeaBounds = new RectF();
    /**
     * Cell size the cached dash pattern was built for.
     */
    private float dashCell;
    private DashPathEffect planeDash;
    private final RectF cachedSceneBounds = new RectF();
    private float sceneLampX;
    private float sceneLampY;
    /**
     * False until the first sea or lighthouse draw, so comparison against the still-empty cached
     * rectangles cannot skip the first setup.
     */
    private boolean seaBoundsReady;
    private boolean sceneBoundsReady;
    /**
     * Held by the load listener and by the public audio methods around the sound state declared
     * below.
     */
    private final Object audioLock = new Object();
    private final Map<String, Integer> cues = new HashMap<>();
    private final SparseBooleanArray loadedSounds = new SparseBooleanArray();
    /**
     * Ring of the 8 most recent cue stream ids, written at nextStream and stopped together by
     * stopPlaying.
     */
    private final int[] activeStreams = new int[8];
    private SoundPool sounds;
    /**
     * Stream id of the looping ambience, 0 when none is playing; startAmbience refuses to start
     * another while it is non-zero.
     */
    private int ambienceStream;
    private int nextStream;
    private boolean muted;
    /**
     * active starts false, so nothing plays until setActive(true) is called.
     */
    private boolean active;
    private boolean released;

    public SparkPresentation(Context context) {
        Context app = context.getApplicationContext();
        // Each asset is decoded down to at most the given longest side in powers of two; a missing
        // file leaves its field null.
        atlas = decode(app, "spark-atlas.png", 2048);
        lighthouse = decode(app, "lighthouse-scene.png", 1600);
        cliff = decode(app, "cliff-texture-v015.png", 1400);
        seaArtwork = decode(app, "sea-v018.png", 1900);
        // prepareSpriteSources must run before prepareSlabs, which crops its slab texture from the
        // trimmed FLOOR rectangle.
        prepareSpriteSources();
        prepareSlabs();

        // Inactive lighthouse scene: saturation cut to 0.18, then red, green and blue scaled to
        // 42%, 53% and 58%, leaving a dim blue-grey version of the artwork.
        ColorMatrix sceneMatrix = new ColorMatrix();
        sceneMatrix.setSaturation(0.18f);
        sceneMatrix.postConcat(new ColorMatrix(new float[] {
                0.42f, 0f, 0f, 0f, 0f,
                0f, 0.53f, 0f, 0f, 0f,
                0f, 0f, 0.58f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
        }));
        dimScenePaint.setColorFilter(new ColorMatrixColorFilter(sceneMatrix));

        // Closed portal: fully grey, then darkened to 40% red and 48% green and blue, a slight
        // cool bias.
        ColorMatrix portalMatrix = new ColorMatrix();
        portalMatrix.setSaturation(0f);
        portalMatrix.postConcat(new ColorMatrix(new float[] {
                0.4f, 0f, 0f, 0f, 0f,
                0f, 0.48f, 0f, 0f, 0f,
                0f, 0f, 0.48f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
        }));
        closedPortalPaint.setColorFilter(new ColorMatrixColorFilter(portalMatrix));

        // foamPaint is set up once as a round-capped stroke; the foam drawing code mostly varies
        // only its colour and width.
        foamPaint.setStyle(Paint.Style.STROKE);
        foamPaint.setStrokeCap(Paint.Cap.ROUND);
        // prepareSounds catches runtime failures and leaves sounds null, so construction still
        // completes without audio.
        prepareSounds(app);
    }

    /**
     * Finds, for each of the 16 atlas cells, the bounding box of pixels whose alpha exceeds 24 and
     * stores it as the sprite source, so sprites are fitted by their visible content rather than
     * the padded cell. A cell with no such pixel keeps its full rectangle. With a 2048×2048 atlas
     * every cell is 512×512 and the scan reads 262,144 pixels per cell.
     */
    private void prepareSpriteSources() {
        if (atlas == null) return;
        // One buffer sized ceil(width / 4) × ceil(height / 4) is reused for all cells; cell edges
        // come from integer division, so no cell exceeds it. For a 2050-wide atlas the columns are
        // 512 or 513 pixels wide and the buffer allows 513.
        int[] pixels = new int[(atlas.getWidth() + 3) / 4 * ((atlas.getHeight() + 3) / 4)];
        for (int i = 0; i < spriteSources.length; i++) {
            int column = i % 4;
            int row = i / 4;
            int left = atlas.getWidth() * column / 4;
            int top = atlas.getHeight() * row / 4;
            int right = atlas.getWidth() * (column + 1) / 4;
            int bottom = atlas.getHeight() * (row + 1) / 4;
            int width = right - left;
            int height = bottom - top;
            // Stride equals the cell width, so pixel (x, y) of the cell lands at index y·width +
            // x.
            atlas.getPixels(pixels, 0, width, left, top, width, height);
            int minX = width, minY = height, maxX = -1, maxY = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int alpha = pixels[y * width + x] >>> 24;
                    // Pixels with alpha 24 or less are ignored, so faint edge haze does not widen
                    // the box.
                    if (alpha > 24) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            // maxX stays -1 only when no pixel passed the alpha test.
            if (maxX < minX) spriteSources[i] = new Rect(left, top, right, bottom);
            else spriteSources[i] = new Rect(left + minX, top + minY, left + maxX + 1, top + maxY + 1);
        }
    }

    /**
     * Two-pass decode: the first pass reads only the header size, the second decodes with
     * inSampleSize doubled until the longest side divided by it fits the limit. A 3000×2000 image
     * with limit 1600 fails at 3000/1, passes at 3000/2 = 1500, and decodes at roughly 1500×1000.
     * The asset is opened again for the second pass. Any IOException or a header without positive
     * dimensions returns null.
     */
    private static Bitmap decode(Context context, String name, int limit) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getAssets().open(name)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException ignored) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inScaled false stops density scaling from resizing the image, so the sample size alone
        // sets the decoded size.
        options.inScaled = false;
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > limit) {
            options.inSampleSize *= 2;
        }
        try (InputStream input = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Draws one atlas sprite centred on (cx, cy), scaled uniformly so its trimmed bounds fit a
     * preferredSize square. A 400×200 source with preferredSize 100 scales by min(0.25, 0.5) =
     * 0.25 and lands as 100×50. Alpha is clamped to [0, 1] and imagePaint goes back to opaque
     * afterwards because drawLighthouse draws with the same paint. Returns false and draws nothing
     * for an unavailable atlas, an index outside 0–15 or a non-positive size.
     */
    public boolean drawSprite(Canvas canvas, int sprite, float cx, float cy,
            float preferredSize, float alpha) {
        if (atlas == null || atlas.isRecycled() || sprite < 0 || sprite >= 16
                || preferredSize <= 0f) return false;
        Rect source = spriteSources[sprite];
        float scale = Math.min(preferredSize / source.width(), preferredSize / source.height());
        float halfW = source.width() * scale * 0.5f;
        float halfH = source.height() * scale * 0.5f;
        spriteTarget.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        imagePaint.setAlpha(Math.round(255 * clamp(alpha)));
        canvas.drawBitmap(atlas, source, spriteTarget, imagePaint);
        imagePaint.setAlpha(255);
        return true;
    }

    /**
     * An open portal is the plain EXIT sprite; a closed one draws the same sprite through the grey
     * closedPortalPaint and paints a dark arched door over it, with an outline, a vertical seam
     * and a small rounded plate, all scaled by size.
     */
    public boolean drawPortal(Canvas canvas, float cx, float cy, float size,
            boolean open) {
        if (open) return drawSprite(canvas, EXIT, cx, cy, size, 1f);
        if (atlas == null || atlas.isRecycled() || size <= 0f) return false;
        Rect source = spriteSources[EXIT];
        float scale = Math.min(size / source.width(), size / source.height());
        float halfW = source.width() * scale * 0.5f;
        float halfH = source.height() * scale * 0.5f;
        spriteTarget.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        canvas.drawBitmap(atlas, source, spriteTarget, closedPortalPaint);

        face.reset();
        // Door outline: straight sides 0.16·size from centre, running from 0.21·size below to
        // 0.14·size above, joined by a cubic arch whose control points reach 0.33·size above
        // centre.
        face.moveTo(cx - size * 0.16f, cy + size * 0.21f);
        face.lineTo(cx - size * 0.16f, cy - size * 0.14f);
        face.cubicTo(cx - size * 0.16f, cy - size * 0.33f, cx + size * 0.16f,
                cy - size * 0.33f, cx + size * 0.16f, cy - size * 0.14f);
        face.lineTo(cx + size * 0.16f, cy + size * 0.21f);
        face.close();
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.rgb(22, 37, 36));
        canvas.drawPath(face, effectPaint);
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(1f, size * 0.018f));
        effectPaint.setColor(Color.rgb(66, 83, 74));
        canvas.drawPath(face, effectPaint);
        canvas.drawLine(cx, cy - size * 0.22f, cx, cy + size * 0.19f, effectPaint);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.rgb(114, 127, 107));
        canvas.drawRoundRect(cx - size * 0.04f, cy - size * 0.014f,
                cx + size * 0.04f, cy + size * 0.063f, size * 0.012f, size * 0.012f,
                effectPaint);
        return true;
    }

    /**
     * Fills targetCorners with the projected square of side size·inset around (cx, cy) in the
     * order top-left, top-right, bottom-right, bottom-left, and rebuilds plane from them. With
     * size 100 and inset 1, h = 50 and the corners are (cx ± 50, cy ± 37). drawRockFace reads
     * targetCorners by these indices, so it depends on the most recent setPlane call.
     */
    private void setPlane(float cx, float cy, float size, float inset) {
        float h = size * 0.5f * inset;
        targetCorners[0] = cx - h - h * AXIS_XY;
        targetCorners[1] = cy - h * AXIS_YX - h * AXIS_YY;
        targetCorners[2] = cx + h - h * AXIS_XY;
        targetCorners[3] = cy + h * AXIS_YX - h * AXIS_YY;
        targetCorners[4] = cx + h + h * AXIS_XY;
        targetCorners[5] = cy + h * AXIS_YX + h * AXIS_YY;
        targetCorners[6] = cx - h + h * AXIS_XY;
        targetCorners[7] = cy - h * AXIS_YX + h * AXIS_YY;
        plane.reset();
        plane.moveTo(targetCorners[0], targetCorners[1]);
        for (int i = 2; i < 8; i += 2) plane.lineTo(targetCorners[i], targetCorners[i + 1]);
        plane.close();
    }

    /**
     * Translucent projected tile plane with an outline, dashed when requested.
     */
    public void drawPlaneMark(Canvas canvas, float cx, float cy, float cell,
            int color, float alpha, boolean preview) {
        // Inset 0.87 keeps the mark inside its cell so neighbouring marks do not touch. Fill alpha
        // is 80·alpha and outline alpha 255·alpha, both clamped by withAlpha, so alpha 0.5 gives
        // 40 and 128.
        setPlane(cx, cy, cell, 0.87f);
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(withAlpha(color, Math.round(80f * alpha)));
        canvas.drawPath(plane, effectPaint);
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(1f, cell * 0.028f));
        effectPaint.setColor(withAlpha(color, Math.round(255f * alpha)));
        if (preview) {
            // A DashPathEffect is allocated only when the cell size changes, so repeated previews
            // at one zoom reuse it; dashes are 0.07 cell on and 0.045 cell off.
            if (planeDash == null || dashCell != cell) {
                dashCell = cell;
                planeDash = new DashPathEffect(
                        new float[] { cell * 0.07f, cell * 0.045f }, 0f);
            }
            effectPaint.setPathEffect(planeDash);
        }
        canvas.drawPath(plane, effectPaint);
        // Cleared at once because effectPaint is shared and every later stroke would otherwise
        // come out dashed.
        effectPaint.setPathEffect(null);
        effectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Paints the island ground clipped to a world-space outline: a dark base, a diagonal colour
     * gradient, six soft colour spots, a winding trail and scattered pebbles. Geometry is built in
     * world units in two cache stages: the procedural shapes depend only on width, height and
     * seed, while their pixel copies also depend on the island path, maskVersion and the
     * Projection. Between changes a call only replays the cached paths.
     */
    public void drawIslandSurface(Canvas canvas, Path island, int width,
            int height, int seed, Projection projection, int maskVersion) {
        boolean rebuild = !groundReady || groundWidth != width
                || groundHeight != height || groundSeed != seed;
        if (rebuild) {
            groundWidth = width;
            groundHeight = height;
            groundSeed = seed;
            groundReady = true;
            groundPaint.setShader(new LinearGradient(0f, 0f, width, height,
                    new int[] { Color.rgb(137, 139, 125), Color.rgb(111, 121, 113),
                            Color.rgb(81, 100, 99) },
                    new float[] { 0f, .56f, 1f }, Shader.TileMode.CLAMP));
            groundTrail.reset();
            groundStoneLight.reset();
            groundStoneDark.reset();
            for (int i = 0; i < groundVariation.length; i++) {
                // Six radial spots at hashed positions with radius 1.1–2.8 world units, a dark
                // teal tint on even indices and a pale sand tint on odd ones. Their gradients are
                // defined in world units and reach the screen through the shader local matrix set
                // below.
                float x = unit(seed, i * 5) * width;
                float y = unit(seed, i * 5 + 1) * height;
                float radius = 1.1f + unit(seed, i * 5 + 2) * 1.7f;
                if (groundVariation[i] == null) groundVariation[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                int color = i % 2 == 0 ? Color.argb(67, 51, 76, 75)
                        : Color.argb(52, 195, 180, 143);
                groundVariation[i].setShader(new RadialGradient(x, y, radius,
                        new int[] { color, Color.TRANSPARENT }, null, Shader.TileMode.CLAMP));
            }
            // bend is a hashed phase of about 0 to 2π that shifts where the trail's sine wave
            // starts.
            float bend = unit(seed, 93) * 6.28f;
            // The trail is a chain of quadratic segments from y = -0.5 to height + 0.5, one per
            // row, each with its control point on the row line and ending half a row further.
            groundTrail.moveTo(trailX(width, -.5f, bend), -.5f);
            for (int y = 0; y <= height; y++) {
                groundTrail.quadTo(trailX(width, y, bend), y,
                        trailX(width, y + .5f, bend), y + .5f);
                // Three lanes of stones per row across the trail, 0.21 apart with a little hashed
                // jitter. Since n = y·3 + lane, n % 3 equals lane, so the first lane is always
                // dark and the other two light.
                for (int lane = 0; lane < 3; lane++) {
                    int n = y * 3 + lane;
                    float laneX = trailX(width, y + .5f, bend) + (lane - 1) * .21f
                            + (unit(seed, n + 131) - .5f) * .12f;
                    float laneY = y + .12f + lane * .3f + (unit(seed, n + 181) - .5f) * .12f;
                    float laneW = .095f + unit(seed, n + 211) * .095f;
                    float laneH = .1f + unit(seed, n + 241) * .13f;
                    appendStone(n % 3 == 0 ? groundStoneDark : groundStoneLight,
                            laneX, laneY, laneW, laneH, unit(seed, n + 271));
                }
            }
            // Loose stones number half the cell count, capped at 52: an 8×6 island gets 24 and a
            // 12×10 one gets 52 instead of 60.
            int stones = Math.min(52, width * height / 2);
            for (int i = 0; i < stones; i++) {
                float x = unit(seed, i + 401) * width;
                float y = unit(seed, i + 461) * height;
                float w = .035f + unit(seed, i + 521) * .06f;
                float h = .045f + unit(seed, i + 581) * .075f;
                appendStone(i % 4 == 0 ? groundStoneDark : groundStoneLight,
                        x, y, w, h, unit(seed, i + 641));
            }
        }
        // A geometry rebuild also forces this stage, because the world paths it transforms were
        // just replaced.
        if (rebuild || cachedIslandMask != island || cachedMaskVersion != maskVersion
                || groundCell != projection.cell
                || groundOriginX != projection.originX
                || groundOriginY != projection.originY) {
            cachedIslandMask = island;
            cachedMaskVersion = maskVersion;
            groundCell = projection.cell;
            groundOriginX = projection.originX;
            groundOriginY = projection.originY;
            // Row-major 3×3 affine matrix with the same terms as Projection.screenX and screenY,
            // so world paths land exactly where cells are drawn.
            groundTransformValues[0] = groundCell;
            groundTransformValues[1] = groundCell * AXIS_XY;
            groundTransformValues[2] = groundOriginX;
            groundTransformValues[3] = groundCell * AXIS_YX;
            groundTransformValues[4] = groundCell * AXIS_YY;
            groundTransformValues[5] = groundOriginY;
            groundTransformValues[6] = 0f;
            groundTransformValues[7] = 0f;
            groundTransformValues[8] = 1f;
            groundTransform.setValues(groundTransformValues);
            cachedIslandMask.transform(groundTransform, islandPixelMask);
            groundTrail.transform(groundTransform, groundPixelTrail);
            groundStoneLight.transform(groundTransform, groundPixelStoneLight);
            groundStoneDark.transform(groundTransform, groundPixelStoneDark);
            // The shaders get the same matrix so the gradient and spots, defined in world units,
            // stay aligned with the transformed paths.
            groundPaint.getShader().setLocalMatrix(groundTransform);
            for (Paint mark : groundVariation) {
                mark.getShader().setLocalMatrix(groundTransform);
            }
        }

        canvas.save();
        // Every fill and stroke up to the restore is clipped to the island, so trail and stones
        // that run past the outline are cut at the coast.
        canvas.clipPath(islandPixelMask);
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.rgb(27, 43, 38));
        canvas.drawPath(islandPixelMask, effectPaint);
        canvas.drawPath(islandPixelMask, groundPaint);
        for (Paint mark : groundVariation) canvas.drawPath(islandPixelMask, mark);
        // The trail is about 0.6 units wide, enough to hold its three lanes of stones.
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(groundCell * .6f);
        effectPaint.setColor(Color.argb(64, 62, 58, 44));
        canvas.drawPath(groundPixelTrail, effectPaint);
        effectPaint.setStyle(Paint.Style.FILL);
        // Light and dark stones share alpha 120; the dark set holds the first lane of every row
        // and every fourth loose stone.
        effectPaint.setColor(Color.argb(120, 176, 170, 144));
        canvas.drawPath(groundPixelStoneLight, effectPaint);
        effectPaint.setColor(Color.argb(120, 48, 60, 54));
        canvas.drawPath(groundPixelStoneDark, effectPaint);
        canvas.restore();
    }

    /**
     * Centre line of the trail at row y: a sine around the island's middle with period 2π / 0.57,
     * about 11 rows, and amplitude 0.14·width capped at 0.72. A width of 4 gives amplitude 0.56,
     * so the trail swings between x = 1.44 and 2.56.
     */
    private static float trailX(int width, float y, float phase) {
        float amplitude = Math.min(.72f, width * .14f);
        return width * .5f + (float) Math.sin(y * .57f + phase) * amplitude;
    }

    /**
     * Builds 24 irregular slab outlines in cell units, each about ±0.474 with hashed jitter of up
     * to 0.018 per side and rounded corners. Fixed seeds (i·719 + 83) make the shapes identical on
     * every run. Inward notches are added by index: in the top edge when i % 3 == 0, the right
     * edge when i % 4 == 1, the bottom edge when i % 5 == 2 and the left edge when i % 4 == 2.
     */
    private void prepareSlabs() {
        for (int i = 0; i < slabShapes.length; i++) {
            int seed = i * 719 + 83;
            float left = -.474f + unit(seed, 1) * .016f;
            float right = .474f - unit(seed, 2) * .018f;
            float top = -.474f + unit(seed, 3) * .018f;
            float bottom = .474f - unit(seed, 4) * .016f;
            float cornerX = .065f + unit(seed, 5) * .055f;
            float cornerY = .064f + unit(seed, 6) * .04f;
            Path shape = slabShapes[i] = new Path();
            slabPixels[i] = new Path();
            slabCracks[i] = new Path();
            shape.moveTo(left + cornerX, top);
            shape.lineTo(-.16f, top + unit(seed, 7) * .008f);
            if (i % 3 == 0) {
                shape.lineTo(.03f, top);
                shape.lineTo(.075f, top + .044f);
                shape.lineTo(.13f, top + .012f);
            }
            shape.lineTo(right - cornerY, top + .008f);
            shape.quadTo(right, top + .006f, right, top + cornerY);
            shape.lineTo(right - .008f, -.13f);
            if (i % 4 == 1) {
                shape.lineTo(right, .04f);
                shape.lineTo(right - .041f, .09f);
                shape.lineTo(right - .013f, .15f);
            }
            shape.lineTo(right - .008f, bottom - cornerX);
            shape.quadTo(right, bottom - .008f, right - cornerX, bottom - .006f);
            shape.lineTo(.1f, bottom);
            if (i % 5 == 2) {
                shape.lineTo(.025f, bottom - .045f);
                shape.lineTo(-.055f, bottom - .009f);
            }
            shape.lineTo(left + cornerY, bottom - .007f);
            shape.quadTo(left, bottom, left, bottom - cornerY);
            shape.lineTo(left + .01f, .07f);
            if (i % 4 == 2) {
                shape.lineTo(left + .045f, -.04f);
                shape.lineTo(left + .009f, -.1f);
            }
            shape.lineTo(left, top + cornerX);
            shape.quadTo(left, top, left + cornerX, top);
            shape.close();
        }
        // The texture source is a band of the trimmed FLOOR sprite, from 36% across to 8% short of
        // its right edge and from 5.5% to 42% down. It is set only when the atlas exists, matching
        // the atlas check in drawGroundSlab.
        if (atlas != null) {
            Rect source = spriteSources[FLOOR];
            slabSource.set(source.left + Math.round(source.width() * .36f),
                    source.top + Math.round(source.height() * .055f),
                    source.right - Math.round(source.width() * .08f),
                    source.top + Math.round(source.height() * .42f));
        }
    }

    /**
     * Draws one stone slab centred at (cx, cy): an offset dark shadow, a base fill tinted by slot,
     * the floor texture clipped to the outline, cracks, a pale rim, nine specks and a dark
     * outline. kind picks one of the 24 prebuilt outlines and seeds the specks.
     */
    public void drawGroundSlab(Canvas canvas, float cx, float cy, float cell,
            int kind) {
        // Pixel outlines and cracks for all 24 slots are rebuilt whenever the cell size changes,
        // with y squashed by AXIS_YY; alternating between two cell sizes rebuilds them on every
        // call.
        if (slabCell != cell) {
            slabCell = cell;
            slabTransform.setScale(cell, cell * AXIS_YY);
            for (int n = 0; n < slabShapes.length; n++) {
                slabShapes[n].transform(slabTransform, slabPixels[n]);
                Path crack = slabCracks[n];
                crack.reset();
                // Same seed formula as prepareSlabs, so each slot's crack stays paired with its
                // outline across rebuilds.
                int seed = n * 719 + 83;
                float startX = (-.22f + unit(seed, 31) * .39f) * cell;
                float startY = (-.26f + unit(seed, 32) * .38f) * cell * AXIS_YY;
                crack.moveTo(startX, startY);
                crack.lineTo(startX + .06f * cell, startY + .047f * cell);
                crack.lineTo(startX - .012f * cell, startY + .085f * cell);
                if (n % 3 == 0) {
                    crack.moveTo(startX + .06f * cell, startY + .047f * cell);
                    crack.lineTo(startX + .14f * cell, startY + .045f * cell);
                }
            }
        }
        // Masking the sign bit keeps the slot non-negative: kind -1 becomes 2147483647, and
        // 2147483647 % 24 = 7.
        int slot = (kind & 0x7fffffff) % slabPixels.length;
        Path shape = slabPixels[slot];

        canvas.save();
        canvas.translate(cx, cy);
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.rgb(21, 37, 34));
        canvas.save();
        // The shadow copy is shifted mostly downwards, by 0.046 cell, before the slab is drawn
        // over it.
        canvas.translate(cell * .007f, cell * .046f);
        canvas.drawPath(shape, effectPaint);
        canvas.restore();
        // Base colour shifts a few steps per slot: slot 7 gives rgb(112 + 2·3, 121 + 3·2, 108 +
        // 1·3) = (118, 127, 111).
        effectPaint.setColor(Color.rgb(112 + slot % 5 * 3, 121 + slot % 4 * 2,
                108 + slot % 3 * 3));
        canvas.drawPath(shape, effectPaint);
        if (atlas != null) {
            canvas.save();
            canvas.clipPath(shape);
            // Odd slots mirror the texture horizontally, so the single texture band shows in two
            // orientations.
            if (slot % 2 == 1) canvas.scale(-1f, 1f);
            // The texture target covers the whole projected cell; the clip trims it to the slab
            // outline.
            slabTarget.set(-cell * .5f, -cell * AXIS_YY * .5f,
                    cell * .5f, cell * AXIS_YY * .5f);
            slabTexturePaint.setAlpha(165);
            canvas.drawBitmap(atlas, slabSource, slabTarget, slabTexturePaint);
            canvas.restore();
        }
        canvas.save();
        canvas.clipPath(shape);
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(.8f, cell * .014f));
        effectPaint.setStrokeCap(Paint.Cap.ROUND);
        effectPaint.setColor(Color.argb(94, 42, 51, 42));
        canvas.drawPath(slabCracks[slot], effectPaint);
        effectPaint.setColor(Color.argb(155, 202, 190, 151));
        canvas.save();
        canvas.translate(cell * .004f, cell * .014f);
        // The outline stroked again at a small down-right offset, still clipped to the slab, shows
        // as a pale line just inside the top and left edges.
        canvas.drawPath(shape, effectPaint);
        canvas.restore();
        effectPaint.setStyle(Paint.Style.FILL);
        for (int speck = 0; speck < 9; speck++) {
            // Specks hash from kind rather than slot, so kinds sharing an outline still differ;
            // they spread over 84% of the cell in each direction.
            float sx = (unit(kind, 41 + speck) - .5f) * cell * .84f;
            float sy = (unit(kind, 61 + speck) - .5f) * cell * AXIS_YY * .84f;
            effectPaint.setColor(speck % 3 == 0 ? Color.argb(70, 44, 60, 49)
                    : Color.argb(65, 202, 190, 153));
            canvas.drawOval(sx, sy, sx + cell * (.009f + unit(kind, 81 + speck) * .016f),
                    sy + cell * .009f, effectPaint);
        }
        canvas.restore();
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(.8f, cell * .012f));
        effectPaint.setColor(Color.argb(156, 49, 61, 48));
        // The dark outline is drawn after the clip is released, so its full stroke width shows on
        // both sides of the edge.
        canvas.drawPath(shape, effectPaint);
        effectPaint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /**
     * Expanding splash ring with five spray lines; nothing is drawn unless 0 < progress < 1. At
     * progress 0.5 the ring radius is 0.24 cell and its alpha peaks at 150, since brightness is
     * sin(0.5π) = 1.
     */
    public void drawFallSplash(Canvas canvas, float cx, float cy, float cell,
            float progress) {
        if (progress <= 0f || progress >= 1f) return;
        float radius = cell * (.09f + .3f * progress);
        float brightness = (float) Math.sin(progress * Math.PI);
        foamPaint.setShader(null);
        foamPaint.setStyle(Paint.Style.STROKE);
        foamPaint.setStrokeWidth(Math.max(1f, cell * .022f));
        foamPaint.setColor(Color.argb(Math.round(150f * brightness), 167, 227, 218));
        // The ring is an ellipse 0.32 times as tall as it is wide.
        canvas.drawOval(cx - radius, cy - radius * .32f, cx + radius,
                cy + radius * .32f, foamPaint);
        for (int spray = 0; spray < 5; spray++) {
            // Five lines at offsets -2 to 2 times 0.045 cell that spread wider as progress grows;
            // odd lines rise 35% less, and all sink back as the sine passes its peak.
            float side = (spray - 2) * cell * .045f * (1f + progress);
            float apex = cy - cell * .12f * (float) Math.sin(progress * Math.PI)
                    * (1f - spray % 2 * .35f);
            canvas.drawLine(cx + side, apex, cx + side * .7f, apex + cell * .025f,
                    foamPaint);
        }
    }

    /**
     * Appends a closed irregular hexagon around (cx, cy), with width and height as half extents;
     * variation from 0 to 1 raises the upper-right vertex by up to 0.15·height. It adds a subpath
     * without resetting, so callers reset the path when they want a single stone.
     */
    private static void appendStone(Path path, float cx, float cy, float width,
            float height, float variation) {
        path.moveTo(cx - width * .78f, cy - height * .58f);
        path.lineTo(cx + width * .38f, cy - height * (.75f + variation * .15f));
        path.lineTo(cx + width, cy - height * .12f);
        path.lineTo(cx + width * .63f, cy + height * .7f);
        path.lineTo(cx - width * .61f, cy + height * .79f);
        path.lineTo(cx - width, cy + height * .08f);
        path.close();
    }

    /**
     * Faint outline of the full, uninset cell.
     */
    public void drawGroundGrid(Canvas canvas, float cx, float cy, float cell) {
        setPlane(cx, cy, cell, 1f);
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(.8f, cell * .01f));
        effectPaint.setColor(Color.argb(60, 25, 49, 37));
        canvas.drawPath(plane, effectPaint);
        effectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the ground marking for a relay, embers or a cracked tile; FLOOR returns at once and
     * other kinds draw nothing. active brightens the relay ring or embers, and phase seeds the
     * ember stone and glow positions.
     */
    public void drawGroundFeature(Canvas canvas, int kind, float cx, float cy,
            float cell, boolean active, int phase) {
        if (kind == FLOOR) return;
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        if (kind == RELAY_UNLIT || kind == RELAY_LIT) {
            effectPaint.setColor(Color.argb(175, 44, 67, 57));
            canvas.drawOval(cx - cell * .32f, cy - cell * .21f, cx + cell * .32f,
                    cy + cell * .21f, effectPaint);
            effectPaint.setStyle(Paint.Style.STROKE);
            effectPaint.setStrokeWidth(Math.max(1f, cell * .025f));
            // Relay ring and diamond are warm gold when active and muted green otherwise.
            effectPaint.setColor(active ? Color.rgb(226, 190, 117) : Color.rgb(123, 159, 136));
            canvas.drawOval(cx - cell * .26f, cy - cell * .17f, cx + cell * .26f,
                    cy + cell * .17f, effectPaint);
            ray.reset();
            ray.moveTo(cx, cy - cell * .12f);
            ray.lineTo(cx + cell * .15f, cy);
            ray.lineTo(cx, cy + cell * .12f);
            ray.lineTo(cx - cell * .15f, cy);
            ray.close();
            canvas.drawPath(ray, effectPaint);
        } else if (kind == EMBERS) {
            ray.reset();
            // phase / 12 drives the stone's raised vertex, so phase 6 gives variation 0.5.
            appendStone(ray, cx, cy, cell * .39f, cell * .27f, phase / 12f);
            effectPaint.setColor(Color.argb(155, 47, 52, 41));
            canvas.drawPath(ray, effectPaint);
            // Ember alpha is 225 when active and 145 otherwise; the five glows sit at positions
            // hashed from phase, within ±0.26 cell across and ±0.16 cell down.
            effectPaint.setColor(Color.argb(active ? 225 : 145, 239, 137, 53));
            for (int n = 0; n < 5; n++) {
                float sx = cx + (unit(phase, n) - .5f) * cell * .52f;
                float sy = cy + (unit(phase, n + 17) - .5f) * cell * .32f;
                canvas.drawOval(sx - cell * .025f, sy - cell * .008f, sx + cell * .025f,
                        sy + cell * .01f, effectPaint);
            }
        } else if (kind == CRACKED) {
            // Cracked tiles get an inset 0.84 slab and a crack made of one long stroke with two
            // branches.
            setPlane(cx, cy, cell, .84f);
            effectPaint.setColor(Color.rgb(126, 132, 110));
            canvas.drawPath(plane, effectPaint);
            effectPaint.setStyle(Paint.Style.STROKE);
            effectPaint.setStrokeWidth(Math.max(1f, cell * .014f));
            effectPaint.setColor(Color.argb(148, 46, 63, 50));
            canvas.drawPath(plane, effectPaint);
            ray.reset();
            ray.moveTo(cx - cell * .3f, cy - cell * .17f);
            ray.lineTo(cx - cell * .06f, cy - cell * .08f);
            ray.lineTo(cx + cell * .04f, cy + cell * .08f);
            ray.lineTo(cx + cell * .28f, cy + cell * .22f);
            ray.moveTo(cx - cell * .06f, cy - cell * .08f);
            ray.lineTo(cx + cell * .15f, cy - cell * .23f);
            ray.moveTo(cx + cell * .04f, cy + cell * .08f);
            ray.lineTo(cx - cell * .25f, cy + cell * .21f);
            canvas.drawPath(ray, effectPaint);
        }
        effectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Adds a shore detail near the middle of each flagged side, offset along that edge by a hash
     * of seed; different seed offsets per side keep the four details from matching. North and
     * south sit 0.48 and 0.46 of the projected cell height from centre; east and west sit 0.48
     * cell sideways.
     */
    public void drawShoreNature(Canvas canvas, float cx, float cy, float cell,
            boolean north, boolean east, boolean south, boolean west,
            int seed, long time) {
        if (north) {
            drawShoreDetail(canvas, cx + (unit(seed, 1) - .5f) * cell * .54f,
                    cy - cell * AXIS_YY * .48f, cell, seed, time);
        }
        if (east) {
            drawShoreDetail(canvas, cx + cell * .48f,
                    cy + (unit(seed, 2) - .5f) * cell * .30f, cell, seed + 71, time);
        }
        if (south) {
            drawShoreDetail(canvas, cx + (unit(seed, 3) - .5f) * cell * .54f,
                    cy + cell * AXIS_YY * .46f, cell, seed + 137, time);
        }
        if (west) {
            drawShoreDetail(canvas, cx - cell * .48f,
                    cy + (unit(seed, 4) - .5f) * cell * .30f, cell, seed + 211, time);
        }
    }

    /**
     * Draws two soft ovals at the given point, then either a pebble, when unit(seed, 7) < 0.35, or
     * four swaying grass blades. size runs from 0.055 to 0.09 cell.
     */
    private void drawShoreDetail(Canvas canvas, float cx, float cy, float cell,
            int seed, long time) {
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        float size = cell * (.055f + unit(seed, 5) * .035f);
        effectPaint.setColor(Color.argb(80, 34, 58, 42));
        canvas.drawOval(cx - size * 2.1f, cy - size * .58f, cx + size * 2.1f,
                cy + size * .7f, effectPaint);
        effectPaint.setColor(Color.argb(100, 77, 102, 61));
        canvas.drawOval(cx - size * 1.45f, cy - size * .48f,
                cx + size * 1.45f, cy + size * .46f, effectPaint);
        if (unit(seed, 7) < .35f) {
            ray.reset();
            appendStone(ray, cx, cy, size * 1.2f, size * .67f, unit(seed, 9));
            effectPaint.setColor(Color.rgb(104, 119, 98));
            canvas.drawPath(ray, effectPaint);
            effectPaint.setStyle(Paint.Style.STROKE);
            effectPaint.setStrokeWidth(Math.max(.7f, cell * .008f));
            effectPaint.setColor(Color.argb(130, 156, 163, 129));
            canvas.drawPath(ray, effectPaint);
        } else {
            // All blades sway together with a period of 2π·1.4 s, about 8.8 s, shifted by seed, by
            // at most 0.007 cell.
            float sway = (float) Math.sin(time / 1_400.0 + seed) * cell * .007f;
            // Blades alternate left and right, and each leans further and rises higher than the
            // one before, up to a tip 1.5·size above cy for blade 3.
            for (int blade = 0; blade < 4; blade++) {
                float side = blade % 2 == 0 ? -1f : 1f;
                float lean = side * size * (.65f + blade * .2f) + sway;
                float root = cy + size * .15f;
                float tip = cy - size * (.45f + blade * .35f);
                ray.reset();
                ray.moveTo(cx, root);
                ray.quadTo(cx + lean - side * size * .3f, tip - size * .5f,
                        cx + lean, tip);
                ray.quadTo(cx + side * size * .35f, tip + size * .6f, cx, root);
                ray.close();
                effectPaint.setColor(side < 0f ? Color.rgb(72, 111, 68)
                        : Color.rgb(108, 137, 78));
                canvas.drawPath(ray, effectPaint);
            }
        }
        effectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a raised tile top with an optional cliff face hanging raise pixels below its front
     * edge. The plane uses inset 1.002, a hair larger than the cell. With rockFace the cliff is
     * drawn first so the top covers its upper rim, then a pale lip line runs along the front edge.
     * Cracked tiles get the CRACKED ground feature on top.
     */
    public void drawTiltedTile(Canvas canvas, int kind, float cx, float cy,
            float cell, float raise, boolean active, boolean rockFace, int phase,
            long time) {
        setPlane(cx, cy, cell, 1.002f);
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        if (rockFace) {
            // Corners 4 and 6 are bottom-right and bottom-left, so the cliff hangs under the front
            // edge. Its base colour brightens by phase in every channel: phase 10 gives rgb(52,
            // 71, 65).
            drawRockFace(canvas, 4, 6, raise, Color.rgb(42 + phase, 61 + phase,
                    55 + phase), cell, phase, time);
        }
        effectPaint.setColor(Color.rgb(111, 121, 113));
        canvas.drawPath(plane, effectPaint);
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(1f, cell * .016f));
        if (rockFace) {
            effectPaint.setColor(Color.argb(135, 147, 159, 113));
            canvas.drawLine(targetCorners[6], targetCorners[7], targetCorners[4],
                    targetCorners[5], effectPaint);
        }
        effectPaint.setStyle(Paint.Style.FILL);
        if (kind == CRACKED) drawGroundFeature(canvas, kind, cx, cy, cell, false,
                phase);
    }

    /**
     * Draws a cliff face under the edge from targetCorners[a] to targetCorners[b], so setPlane
     * must run first and a and b must be even indices. Nothing is drawn unless raise is positive.
     * Layers: three dark blobs near the face's base, the face polygon with a jagged bottom, the
     * cliff texture warped onto it, a darkening band near its base, then foam along the waterline.
     */
    private void drawRockFace(Canvas canvas, int a, int b, float raise, int color,
            float cell, int phase, long time) {
        if (raise <= 0f) return;
        float ax = targetCorners[a], ay = targetCorners[a + 1];
        float bx = targetCorners[b], by = targetCorners[b + 1];
        // sway oscillates with period 2π·0.95 s, shifted by phase, up to ±0.018 cell; an edge
        // starting at index 2 gets an extra phase offset of 11.
        float sway = (float) Math.sin(time / 950.0 + phase + (a == 2 ? 11 : 0))
                * cell * .018f;
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.argb(115, 24, 61, 66));
        for (int n = 0; n < 3; n++) {
            float t = (n + .35f) / 3f;
            float px = ax + (bx - ax) * t;
            float py = ay + (by - ay) * t + raise * .96f;
            float width = cell * (.12f + (phase + n) % 3 * .025f);
            float height = cell * (.1f + n % 2 * .035f);
            ray.reset();
            ray.moveTo(px - width, py);
            ray.lineTo(px - width * .47f, py - height * .27f);
            ray.lineTo(px + width * .44f, py - height * .4f);
            ray.lineTo(px + width, py + height * .28f);
            ray.lineTo(px + width * .25f, py + height);
            ray.lineTo(px - width * .6f, py + height * .75f);
            ray.close();
            canvas.drawPath(ray, effectPaint);
        }

        face.reset();
        face.moveTo(ax, ay);
        face.lineTo(bx, by);
        face.lineTo(bx, by + raise * .82f);
        // The bottom edge runs back from b to a in six steps. Each point drops 0.79 to 1.006 of
        // raise, chosen by (phase·7 + n·11 + a) % 9 in steps of 0.027, and shifts sideways by -1,
        // 0 or +1 times 0.018 cell.
        for (int n = 5; n >= 0; n--) {
            float t = n / 6f;
            float below = ((phase * 7 + n * 11 + a) % 9 * .027f + .79f) * raise;
            float sag = cell * .018f * ((phase + n) % 3 - 1);
            face.lineTo(ax + (bx - ax) * t + sag, ay + (by - ay) * t + below);
        }
        face.lineTo(ax, ay + raise * .84f);
        face.close();
        effectPaint.setColor(color);
        canvas.drawPath(face, effectPaint);
        if (cliff != null) {
            // The texture window is 23% by 40% of the cliff bitmap, placed by phase and a; with a
            // 1400-wide bitmap it is 322 wide and starts anywhere in 0–1078, so phase 3 with a = 4
            // starts at (411 + 164) % 1079 = 575.
            int width = Math.max(1, cliff.getWidth() * 23 / 100);
            int height = Math.max(1, cliff.getHeight() * 40 / 100);
            int sx = (phase * 137 + a * 41) % (cliff.getWidth() - width + 1);
            int sy = (phase * 197 + a * 67) % (cliff.getHeight() - height + 1);
            rockSourceCorners[0] = sx;
            rockSourceCorners[1] = sy;
            rockSourceCorners[2] = sx + width;
            rockSourceCorners[3] = sy;
            rockSourceCorners[4] = sx + width;
            rockSourceCorners[5] = sy + height;
            rockSourceCorners[6] = sx;
            rockSourceCorners[7] = sy + height;
            rockTargetCorners[0] = ax;
            rockTargetCorners[1] = ay;
            rockTargetCorners[2] = bx;
            rockTargetCorners[3] = by;
            rockTargetCorners[4] = bx;
            rockTargetCorners[5] = by + raise * 1.04f;
            rockTargetCorners[6] = ax;
            rockTargetCorners[7] = ay + raise * 1.04f;
            rockMatrix.reset();
            // setPolyToPoly maps the window corners onto a quad from the edge down to 1.04·raise,
            // so the texture follows the edge slope; the clip then trims it to the jagged face.
            rockMatrix.setPolyToPoly(rockSourceCorners, 0, rockTargetCorners, 0, 4);
            // A face starting at index 2 takes the darker side tint, any other the front tint.
            rockPaint.setColorFilter(a == 2 ? rockSideTint : rockFrontTint);
            canvas.save();
            canvas.clipPath(face);
            canvas.drawBitmap(cliff, rockMatrix, rockPaint);
            effectPaint.setColor(Color.argb(48, 3, 31, 39));
            // A faint dark band from 0.72 to 1.08 of raise below the edge shades the base of the
            // face.
            canvas.drawRect(Math.min(ax, bx) - cell * .05f,
                    Math.min(ay, by) + raise * .72f,
                    Math.max(ax, bx) + cell * .05f,
                    Math.max(ay, by) + raise * 1.08f, effectPaint);
            canvas.restore();
        }

        // Foam follows the edge at 0.88 of raise: a wide faint stroke, a narrow brighter one along
        // the same curve, then three small spray arcs, all moved by sway.
        float foamLift = .88f * raise;
        float foamAy = ay + foamLift;
        float foamBy = by + foamLift;
        coastFoam.reset();
        coastFoam.moveTo(ax - cell * .035f, foamAy + sway);
        coastFoam.cubicTo(ax + (bx - ax) * .28f, foamAy + cell * .08f + sway,
                bx - (bx - ax) * .24f, foamBy - cell * .035f - sway,
                bx + cell * .025f, foamBy + sway);
        foamPaint.setColor(Color.argb(38, 152, 225, 222));
        foamPaint.setStrokeWidth(cell * .1f);
        canvas.drawPath(coastFoam, foamPaint);
        foamPaint.setColor(Color.argb(148, 157, 214, 209));
        foamPaint.setStrokeWidth(Math.max(1f, cell * .025f));
        canvas.drawPath(coastFoam, foamPaint);
        foamPaint.setColor(Color.argb(87, 201, 233, 219));
        foamPaint.setStrokeWidth(Math.max(1f, cell * .011f));
        for (int spray = 0; spray < 3; spray++) {
            float t = (spray + .37f) / 3f;
            float sx = ax + (bx - ax) * t;
            float sy = foamAy + (foamBy - foamAy) * t + sway;
            canvas.drawArc(sx - cell * .04f, sy - cell * .025f,
                    sx + cell * .035f, sy + cell * .035f, 10f, 170f, false,
                    foamPaint);
        }
    }

    /**
     * Soft oval shadow 0.86 cell wide; strength is clamped to [0, 1] and scales alpha up to 105.
     */
    public void drawGroundShadow(Canvas canvas, float cx, float cy, float cell,
            float strength) {
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.argb(Math.round(105 * clamp(strength)), 3, 16, 19));
        canvas.drawOval(cx - cell * .43f, cy - cell * .11f, cx + cell * .43f,
                cy + cell * .12f, effectPaint);
    }

    /**
     * Time 0 draws the mesh and drifts in their starting pose.
     */
    public void drawSea(Canvas canvas, RectF board) {
        drawSea(canvas, board, 0L);
    }

    /**
     * Paints the sea over board: a dark diagonal gradient, the sea artwork through a gently moving
     * bitmap mesh, and three sets of drifting foam streaks. Gradient, artwork placement and streak
     * paths depend only on the board rectangle and are rebuilt when it changes; time only animates
     * them. An empty board draws nothing.
     */
    public void drawSea(Canvas canvas, RectF board, long time) {
        if (board.width() <= 0f || board.height() <= 0f) return;
        if (!seaBoundsReady || !sameBounds(cachedSeaBounds, board)) {
            cachedSeaBounds.set(board);
            seaBoundsReady = true;
            seaPaint.setShader(new LinearGradient(board.left, board.top, board.right,
                    board.bottom,
                    new int[] { Color.rgb(10, 32, 40), Color.rgb(14, 51, 58),
                            Color.rgb(5, 24, 34) },
                    new float[] { 0f, .55f, 1f }, Shader.TileMode.CLAMP));
            if (seaArtwork != null) {
                // The artwork is scaled to cover the board and centred: a 1900×1000 bitmap on a
                // 1080×1920 board scales by max(0.57, 1.92) = 1.92 to 3648×1920, and the clip
                // below cuts off the sides.
                float scale = Math.max(board.width() / seaArtwork.getWidth(),
                        board.height() / seaArtwork.getHeight());
                float artworkWidth = seaArtwork.getWidth() * scale;
                float artworkHeight = seaArtwork.getHeight() * scale;
                seaArtworkTarget.set(board.centerX() - artworkWidth / 2f,
                        board.centerY() - artworkHeight / 2f,
                        board.centerX() + artworkWidth / 2f,
                        board.centerY() + artworkHeight / 2f);
            }
            // Each drift holds 48 short S-curves between 17% and 96% of the board height: drift 0
            // near the left edge (1.2–10.2% across), drift 1 near the right (89–99%) and drift 2
            // in a band at 62–80%. The hashes use fixed seeds, so boards of the same size get the
            // same layout.
            for (int drift = 0; drift < seaDrifts.length; drift++) {
                Path path = seaDrifts[drift];
                path.reset();
                for (int i = 0; i < 48; i++) {
                    float y = board.top + board.height() * (.17f + unit(drift + 7201, i)
                            * .79f);
                    float x = board.left + board.width() * (drift == 0
                            ? .012f + unit(337, i) * .09f
                            : drift == 1 ? .89f + unit(819, i) * .1f
                            : .62f + unit(1041, i) * .18f);
                    float width = board.width() * (.003f + unit(drift + 1531, i) * .017f);
                    float curve = board.height() * .0015f;
                    path.moveTo(x, y);
                    path.cubicTo(x + width * .23f, y - curve, x + width * .64f,
                            y + curve, x + width, y - curve * .4f);
                }
            }
        }
        canvas.drawRect(board, seaPaint);

        // Time only moves the mesh vertices; the artwork bitmap itself is never modified.
        canvas.save();
        canvas.clipRect(board);
        if (seaArtwork != null && !seaArtwork.isRecycled()) {
            int n = 0;
            // Vertices are written row by row, 13 per row over 25 rows, the order drawBitmapMesh
            // reads them in.
            for (int row = 0; row <= SEA_ROWS; row++) {
                float v = row / (float) SEA_ROWS;
                for (int column = 0; column <= SEA_COLUMNS; column++) {
                    float u = column / (float) SEA_COLUMNS;
                    // edge is 0 at the left and right columns and 1 in the middle; horizon is 0
                    // down to v = 0.09 and reaches 1 at about v = 0.26. The displacement is
                    // multiplied by edge twice and horizon once, so the side columns and the top
                    // band of the mesh stay in place.
                    float edge = (float) Math.sin(u * Math.PI);
                    float horizon = Math.max(0f, Math.min(1f, (v - .09f) * 6f));
                    float falloff = edge * horizon;
                    // Peak offsets are 0.36% of board width across and 0.12% of height down, with
                    // periods of several seconds.
                    float dx = (float) Math.sin(time / 2_300.0 + v * 26f + u * 11f)
                            * board.width() * .0036f * edge * falloff;
                    float dy = (float) Math.cos(time / 2_900.0 + u * 21f + v * 19f)
                            * board.height() * .0012f * edge * falloff;
                    seaVertices[n++] = seaArtworkTarget.left
                            + seaArtworkTarget.width() * u + dx;
                    seaVertices[n++] = seaArtworkTarget.top
                            + seaArtworkTarget.height() * v + dy;
                }
            }
            canvas.drawBitmapMesh(seaArtwork, SEA_COLUMNS, SEA_ROWS,
                    seaVertices, 0, null, 0, seaArtworkPaint);
        }
        foamPaint.setStrokeWidth(Math.max(.7f, board.width() / 1_000f));
        for (int i = 0; i < seaDrifts.length; i++) {
            // Drift 2 is sand-coloured with alpha 17 ± 8; the other two are pale blue with alpha
            // 20 ± 9, phase-shifted by index.
            int alpha = i == 2
                    ? 17 + Math.round(8f * (float) Math.sin(time / 1_400.0))
                    : 20 + Math.round(9f * (float) Math.sin(time / 1_800.0 + i));
            foamPaint.setColor(i == 2 ? Color.argb(alpha, 234, 226, 190)
                    : Color.argb(alpha, 181, 223, 224));
            canvas.save();
            // Each drift layer also slides by at most 0.3% of width and 0.18% of height.
            canvas.translate(
                    (float) Math.sin(time / 2_100.0 + i) * board.width() * .003f,
                    (float) Math.cos(time / 2_500.0 + i) * board.height() * .0018f);
            canvas.drawPath(seaDrifts[i], foamPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    private void drawSeaRock(Canvas canvas, float cx, float cy, float width,
            float height, int phase, long time) {
        seaRock.reset();
        seaRock.moveTo(cx - width, cy + height * .2f);
        seaRock.lineTo(cx - width * .48f, cy - height * .47f);
        seaRock.lineTo(cx - width * .08f, cy - height);
        seaRock.lineTo(cx + width * .46f, cy - height * .45f);
        seaRock.lineTo(cx + width, cy + height * .13f);
        seaRock.lineTo(cx + width * .25f, cy + height * .32f);
        seaRock.close();
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.argb(220, 19, 43, 50));
        canvas.drawPath(seaRock, effectPaint);
        seaRock.reset();
        seaRock.moveTo(cx - width * .48f, cy - height * .47f);
        seaRock.lineTo(cx - width * .08f, cy - height);
        seaRock.lineTo(cx + width * .15f, cy - height * .15f);
        seaRock.lineTo(cx - width * .3f, cy + height * .18f);
        seaRock.lineTo(cx - width, cy + height * .2f);
        seaRock.close();
        effectPaint.setColor(Color.argb(165, 48, 76, 78));
        canvas.drawPath(seaRock, effectPaint);
        foamPaint.setColor(Color.argb(73, 159, 210, 201));
        foamPaint.setStrokeWidth(Math.max(1f, width * .055f));
        float lift = (float) Math.sin(time / 2_000.0 + phase) * height * .06f;
        canvas.drawArc(cx - width * 1.45f, cy - height * .02f + lift,
                cx + width * 1.45f, cy + height * .51f + lift, 8f, 164f, false,
                foamPaint);
    }

    /**
     * Time 0 leaves out the beam, glow and reflections, which need a positive time.
     */
    public boolean drawLighthouse(Canvas canvas, RectF board, boolean active) {
        return drawLighthouse(canvas, board, active, 0L);
    }

    /**
     * Draws the lighthouse artwork cropped to fill board, in full colour when active and dimmed
     * otherwise, and returns false when the bitmap is unavailable or board is empty. When active
     * with a positive time it adds a sweeping beam from the lamp to the right edge, a glow disk at
     * the lamp and shimmering reflection strokes below. The crop, lamp position and beam gradient
     * are cached per board rectangle.
     */
    public boolean drawLighthouse(Canvas canvas, RectF board, boolean active,
            long time) {
        if (lighthouse == null || lighthouse.isRecycled() || board.width() <= 0f
                || board.height() <= 0f) return false;
        if (!sceneBoundsReady || !sameBounds(cachedSceneBounds, board)) {
            cachedSceneBounds.set(board);
            sceneBoundsReady = true;
            float scale = Math.max(board.width() / lighthouse.getWidth(),
                    board.height() / lighthouse.getHeight());
            // The crop matches the board's aspect ratio, centred horizontally and keeping 1/16 of
            // the spare height above. A 1600×1000 bitmap on a 1000×1000 board scales by 1 and
            // crops 1000×1000 starting at x = 300, y = 0.
            int width = Math.min(lighthouse.getWidth(), Math.round(board.width() / scale));
            int height = Math.min(lighthouse.getHeight(), Math.round(board.height() / scale));
            int left = (lighthouse.getWidth() - width) / 2;
            int top = (lighthouse.getHeight() - height) / 16;
            sceneSource.set(left, top, left + width, top + height);

            // The lamp sits at 45.5% across and 17% down the full bitmap; these lines carry that
            // point through the crop into board coordinates. In the example above it lands at
            // board.left + (728 − 300) / 1000 · 1000 = board.left + 428 and board.top + 170.
            sceneLampX = board.left + ((lighthouse.getWidth() * .455f - sceneSource.left)
                    / sceneSource.width() * board.width());
            sceneLampY = board.top + ((lighthouse.getHeight() * .170f - sceneSource.top)
                    / sceneSource.height() * board.height());
            // The beam gradient fades from alpha 47 at the lamp to 2 at the board's right edge.
            lighthouseBeamPaint.setShader(new LinearGradient(sceneLampX, sceneLampY,
                    board.right, sceneLampY,
                    new int[] { Color.argb(47, 254, 223, 139),
                            Color.argb(2, 240, 226, 170) },
                    null, Shader.TileMode.CLAMP));
        }
        // Inactive scenes go through dimScenePaint; active ones use imagePaint, which drawSprite
        // always returns to full opacity.
        canvas.drawBitmap(lighthouse, sceneSource, board,
                active ? imagePaint : dimScenePaint);
        if (active && time > 0L) {
            canvas.save();
            canvas.clipRect(board);
            float beamLength = board.right - sceneLampX;
            // sweep swings ±0.06 with a period of 2π·3.7 s, about 23 s; the beam's far end spans
            // from sweep − 0.055 to sweep + 0.065 times the beam length, measured from the lamp's
            // height.
            float sweep = (float) Math.sin(time / 3_700.0) * .06f;
            lightBeam.reset();
            lightBeam.moveTo(sceneLampX, sceneLampY);
            lightBeam.lineTo(board.right,
                    sceneLampY + beamLength * (sweep - .055f));
            lightBeam.lineTo(board.right,
                    sceneLampY + beamLength * (sweep + .065f));
            lightBeam.close();
            // Paint alpha 150–210 scales the gradient's own alphas, adding a flicker on top of the
            // sweep.
            lighthouseBeamPaint.setAlpha(
                    180 + Math.round(30f * (float) Math.sin(time / 1_400.0)));
            canvas.drawPath(lightBeam, lighthouseBeamPaint);

            effectPaint.setShader(null);
            effectPaint.setStyle(Paint.Style.FILL);
            effectPaint.setColor(Color.argb(47, 255, 225, 139));
            canvas.drawCircle(sceneLampX, sceneLampY,
                    Math.max(1f, board.width() * .017f), effectPaint);
            // Reflections fill the part of the board below 70% of the bitmap height; when that
            // line is at or below the board bottom none are drawn.
            float foamY = board.top + ((lighthouse.getHeight() * .70f - sceneSource.top)
                    / sceneSource.height() * board.height());
            if (foamY < board.bottom) {
                foamPaint.setColor(Color.argb(47, 240, 214, 155));
                foamPaint.setStrokeWidth(Math.max(1f, board.width() / 480f));
                for (int row = 0; row < 9; row++) {
                    // Nine rows spaced evenly between foamY and the bottom at (row + 0.5) / 9,
                    // each swinging ±4.7% of width around the lamp's x and growing longer further
                    // down.
                    float y = foamY + (board.bottom - foamY) * (.5f + row) / 9f;
                    float x = sceneLampX + (float) Math.sin(time / 1_500.0 + row * 1.7)
                            * board.width() * .047f;
                    float length = board.width() * (.034f + row * .008f);
                    float lift = (float) Math.sin(time / 1_050.0 + row)
                            * board.width() * .005f;
                    coastFoam.reset();
                    coastFoam.moveTo(x - length, y);
                    coastFoam.quadTo(x, y + lift, x + length, y);
                    canvas.drawPath(coastFoam, foamPaint);
                }
            }
            canvas.restore();
        }
        return true;
    }

    /**
     * Expanding ring pulse at fraction t in [0, 1): radius grows from 0.1 to 1 cell and alpha
     * falls from 175 to 0, with an inner ring at 70% of the radius and 48% of that alpha, plus
     * four thin blades pointing right, down, left and up. At t = 0.5 the radius is 0.55 cell and
     * alpha 88. richerPulse switches gold to cyan. A finished pulse or a non-positive cell draws
     * nothing.
     */
    public void drawPulse(Canvas canvas, float cx, float cy, float cell,
            float fraction, boolean richerPulse) {
        float t = clamp(fraction);
        if (t >= 1f || cell <= 0f) return;
        int color = richerPulse ? Color.rgb(119, 213, 234) : Color.rgb(240, 207, 132);
        int alpha = Math.round(175f * (1f - t));
        float spread = cell * .018f * (1f - t);
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(Math.max(1.5f, spread));
        effectPaint.setColor(withAlpha(color, alpha));
        float radius = cell * (.1f + .9f * t);
        canvas.drawCircle(cx, cy, radius, effectPaint);
        effectPaint.setColor(withAlpha(color, Math.round(alpha * .48f)));
        canvas.drawCircle(cx, cy, radius * .7f, effectPaint);

        effectPaint.setStyle(Paint.Style.FILL);
        float inner = radius * .30f;
        for (int blade = 0; blade < 4; blade++) {
            double yaw = blade * Math.PI * .5;
            float dx = (float) Math.cos(yaw);
            float dy = (float) Math.sin(yaw);
            ray.reset();
            // Each blade is a triangle with a base 2·spread wide at 30% of the radius and its tip
            // on the ring; spread shrinks to 0 as t nears 1.
            ray.moveTo(cx + dx * inner - dy * spread, cy + dy * inner + dx * spread);
            ray.lineTo(cx + dx * radius, cy + dy * radius);
            ray.lineTo(cx + dx * inner + dy * spread, cy + dy * inner - dx * spread);
            ray.close();
            canvas.drawPath(ray, effectPaint);
        }
    }

    /**
     * Twelve dots 30° apart starting at −0.2 rad, flying out from 0.15 cell to 0.63, 0.76 or 0.89
     * cell by spark % 3 as t nears 1, fading from alpha 235 and shrinking as they go.
     */
    public void drawLightBurst(Canvas canvas, float cx, float cy, float cell,
            float fraction) {
        float t = clamp(fraction);
        if (t >= 1f || cell <= 0f) return;
        effectPaint.setShader(null);
        effectPaint.setStyle(Paint.Style.FILL);
        effectPaint.setColor(Color.argb(Math.round(235f * (1f - t)), 249, 218, 149));
        for (int spark = 0; spark < 12; spark++) {
            double a = -.2 + spark * Math.PI / 6.0;
            float d = cell * (.15f + (.48f + spark % 3 * .13f) * t);
            canvas.drawCircle(cx + (float) Math.cos(a) * d,
                    cy + (float) Math.sin(a) * d, Math.max(.8f, cell * .024f * (1f - t)),
                    effectPaint);
        }
    }

    /**
     * Creates a SoundPool for game sonification with up to 9 streams and loads each cue found as a
     * raw resource named spark_<name>; missing names are skipped. Loads finish later: the listener
     * records each successful sample in loadedSounds under audioLock and tries to start the
     * ambience. A RuntimeException releases the pool and leaves sounds null, so nothing ever
     * plays.
     */
    private void prepareSounds(Context context) {
        try {
            sounds = new SoundPool.Builder().setMaxStreams(9)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()).build();
            sounds.setOnLoadCompleteListener((pool, sample, status) -> {
                synchronized (audioLock) {
                    // Status 0 marks a successful load; samples that finish after release are
                    // ignored.
                    if (!released && status == 0) {
                        loadedSounds.put(sample, true);
                        startAmbience();
                    }
                }
            });
            String[] cueNames = {
                    "step", "pulse", "echo", "flip", "dash", "wait", "light", "hit",
                    "win", "fall", "death", "shield", "brazier", "relay", "fire",
                    "shatter", "crack", "attack", "ambience"
            };
            for (String name : cueNames) {
                int id = context.getResources().getIdentifier("spark_" + name,
                        "raw", context.getPackageName());
                if (id == 0) continue;
                int sample = sounds.load(context, id, 1);
                // A sample id of 0 is not registered, so that cue stays silent.
                if (sample != 0) cues.put(name, sample);
            }
            synchronized (audioLock) {
                // At construction active is still false, so this call returns; the listener or
                // setActive starts the loop once the ambience sample has loaded.
                startAmbience();
            }
        } catch (RuntimeException ignored) {
            if (sounds != null) sounds.release();
            sounds = null;
        }
    }

    /**
     * Plays a named cue once if audio is unmuted, active, unreleased and the sample has finished
     * loading; unknown or still-loading names are ignored. Each stream id goes into the 8-slot
     * ring, so a ninth cue takes the slot of the first.
     */
    public void playCue(String name) {
        synchronized (audioLock) {
            if (muted || !active || released || sounds == null) return;
            Integer sample = cues.get(name);
            if (sample == null || !loadedSounds.get(sample)) return;
            // Per-cue volume: step 0.32, wait 0.22, hit 0.4, win 0.46, anything else 0.38;
            // priority is 4 for win, death and hit, 3 for pulse and dash and 2 otherwise.
            float volume = "step".equals(name) ? .32f
                    : "wait".equals(name) ? .22f : "hit".equals(name) ? .4f
                    : "win".equals(name) ? .46f : .38f;
            int priority = "pulse".equals(name) || "dash".equals(name) ? 3
                    : "win".equals(name) || "death".equals(name)
                    || "hit".equals(name) ? 4 : 2;
            int stream = sounds.play(sample, volume, volume, priority, 0, 1f);
            activeStreams[nextStream] = stream;
            nextStream = (nextStream + 1) % activeStreams.length;
        }
    }

    /**
     * Muting stops every tracked stream and the ambience; unmuting restarts only the ambience, and
     * only while the presenter is also active.
     */
    public void setMuted(boolean mutedValue) {
        synchronized (audioLock) {
            muted = mutedValue;
            if (muted) stopPlaying();
            else startAmbience();
        }
    }

    public boolean isMuted() {
        synchronized (audioLock) {
            return muted;
        }
    }

    /**
     * Going inactive stops playback; becoming active restarts the ambience when unmuted and
     * loaded.
     */
    public void setActive(boolean activeValue) {
        synchronized (audioLock) {
            active = activeValue;
            if (!active) stopPlaying();
            else startAmbience();
        }
    }

    /**
     * Caller must hold audioLock. Each slot and the ambience id return to 0, so startAmbience can
     * start a fresh loop later.
     */
    private void stopPlaying() {
        if (sounds == null) return;
        for (int i = 0; i < activeStreams.length; i++) {
            if (activeStreams[i] != 0) sounds.stop(activeStreams[i]);
            activeStreams[i] = 0;
        }
        if (ambienceStream != 0) sounds.stop(ambienceStream);
        ambienceStream = 0;
    }

    /**
     * Caller must hold audioLock. Starts the ambience as an endless loop (-1) at volume 0.19 and
     * priority 0 once its sample has loaded; the non-zero stream check stops a second overlapping
     * loop.
     */
    private void startAmbience() {
        if (sounds == null || released || muted || !active || ambienceStream != 0) return;
        Integer sample = cues.get("ambience");
        if (sample != null && loadedSounds.get(sample)) {
            ambienceStream = sounds.play(sample, .19f, .19f, 0, -1, 1f);
        }
    }

    /**
     * Releases the SoundPool once; later calls return at once. Since released is set under the
     * lock, load callbacks and cue requests arriving afterwards do nothing.
     */
    public void release() {
        synchronized (audioLock) {
            if (released) return;
            released = true;
            if (sounds != null) sounds.release();
            sounds = null;
            cues.clear();
            loadedSounds.clear();
        }
    }

    /**
     * Exact float comparison: any change to an edge, however small, rebuilds the cached sea or
     * scene setup.
     */
    private static boolean sameBounds(RectF first, RectF second) {
        return first.left == second.left && first.top == second.top
                && first.right == second.right && first.bottom == second.bottom;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Replaces the alpha of color, first clamping the new alpha into 0–255.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /** Deterministic hash of (seed, item) mapped to the range [0, 1]. */
    private static float unit(int seed, int item) {
        // Multiplies by an odd constant, then mixes with xor-shifts and a second multiply,
        // wrapping on overflow; the same (seed, item) always gives the same value, which keeps
        // procedural layouts stable across frames. Only the low 16 bits are kept, so results step
        // by 1/65535 and both 0 and 1 can occur.
        int value = seed + item * 0x9e3779b9;
        value = (value ^ (value >>> 16)) * 0x7feb352d;
        value ^= value >>> 15;
        return (value & 0xffff) / 65535f;
    }
}
