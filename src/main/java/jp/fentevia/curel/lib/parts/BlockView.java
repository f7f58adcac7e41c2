/*
 * Draws a drawable bitmap fitted into the view and overlays translucent red fills for the parts of
 * a block whose value in a Bundle is 1, with one-finger pan, two-finger pinch zoom and a
 * double-tap zoom cycle. The fit size comes from onMeasure or setInitViewPortSize. drawBitmap and
 * getMatrixForPath both place content at the offset and grow it about its centre by the scale, so
 * the part outlines stay on the bitmap. Part paths are mapped into view coordinates and cached
 * with their Regions: reset and setBlock clear the caches, onDraw rebuilds them lazily, and moves
 * and double taps rebuild them at once. findPartAt reads those regions, and onMeasure reads the
 * bitmap's size, so setResource and setBlock belong before layout and hit testing.
 */
package jp.fentevia.curel.lib.parts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import geometry.BlockResource;
import geometry.BlockSize;

public class BlockView extends View {
    /**
     * Supplies an outline as a Path.
     */
    public interface PathSource {
        Path getPath();
    }

    /**
     * Called only on ACTION_UP, for a press shorter than 200 ms that did not complete a double
     * tap, and only while transforms are enabled.
     */
    public interface TouchListener {
        void onTouch(BlockView blockView, MotionEvent event);
    }

    /**
     * The zoomStep values. cycleZoom applies the current step and then advances, so double taps go
     * reset, max, min, reset again.
     */
    private final int stepReset = 0;
    private final int stepMaxZoom = 1;
    private final int stepMinZoom = 2;

    private final Paint bitmapPaint = new Paint();
    private final Rect destRect = new Rect();
    /**
     * Red at alpha 75 of 255, so the bitmap shows through the highlighted parts.
     */
    private final int highlightColor = Color.argb(75, 255, 0, 0);
    /**
     * Part values by key. Only a value of exactly 1 highlights a part, and setData merges into
     * this Bundle.
     */
    private final Bundle data = Part.getInitData();

    private boolean allowRender;
    private boolean transformEnabled;

    /**
     * Bitmap size at scale 1, keeping its aspect inside the viewport.
     */
    private int fitWidth, fitHeight;
    private int viewWidth, viewHeight;
    /**
     * Top-left of the unscaled fit rectangle in view pixels. Panning adds to it, and centerBitmap
     * sets it.
     */
    private int offsetX, offsetY;
    /**
     * Zero means there is no pinch baseline yet.
     */
    private int lastPinchDistance;
    /**
     * Mean of the view width and height, used to turn pixel changes in pinch distance into scale
     * changes.
     */
    private int viewAverageSize;
    private float lastRawX, lastRawY;
    private float scale;
    private float maxScale;
    private float minScale;
    /**
     * Raw position taken at ACTION_POINTER_UP. While it is non-zero, later events are pinned to
     * it.
     */
    private float touchStartOffsetX;
    private float touchStartOffsetY;
    private long doubleTapDuration;
    private long lastTouchDownTime;
    private int zoomStep;

    /**
     * Times of the previous and latest ACTION_DOWN, used for double-tap detection.
     */
    private Pair<Long, Long> tapTimes;
    private BlockResource resource;
    private Paint pathPaint;
    private Map<String, Path> transformedPaths;
    private Map<String, Region> regions;
    private TouchListener touchListener;

    private Bitmap bitmap;
    private Context context;
    private BlockGroup block;
    private List<PartSpec> reversedParts;
    private BlockSize initViewPortSize;

    public BlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.doubleTapDuration = 200;
        this.scale = 1;
        this.offsetX = this.offsetY = 0;
        this.lastRawX = this.lastRawY = 0;
        this.touchStartOffsetX = this.touchStartOffsetY = 0;
        this.tapTimes = new Pair<>(0L, 0L);
        this.lastTouchDownTime = 0;
        this.resource = null;
        this.block = null;
        this.maxScale = 3.0f;
        this.minScale = 0.5f;
        this.pathPaint = null;
        this.transformedPaths = null;
        this.regions = null;
        this.touchListener = null;
        this.reversedParts = null;
        this.allowRender = true;
        this.transformEnabled = true;
        this.initViewPortSize = null;
        this.context = context;
    }

    private void resetTouchOffset() {
        this.touchStartOffsetX = this.touchStartOffsetY = 0;
    }

    private void resetPinchDistance() {
        this.lastPinchDistance = 0;
    }

    /**
     * Viewport is initViewPortSize if set, else the measured view size. Example: bitmap 400x200 in
     * 300x300 gives ratioShrink min(0.75, 1.5) = 0.75, so fitWidth = 300*0.75 = 225 and fitHeight
     * = 225*0.5 = 112.
     */
    private void computeFitSize() {
        if (this.bitmap == null) return;

        int bitmapWidth = this.bitmap.getWidth();
        int bitmapHeight = this.bitmap.getHeight();

        int vw = this.initViewPortSize == null ? this.viewWidth : (int) this.initViewPortSize.width;
        int vh = this.initViewPortSize == null ? this.viewHeight : (int) this.initViewPortSize.height;

        float ratioShrink = Math.min(vw / ((float) bitmapWidth), vh / ((float) bitmapHeight));

        if (bitmapWidth > bitmapHeight) {
            this.fitWidth = (int) (vw * ratioShrink);
            this.fitHeight = (int) (this.fitWidth * (bitmapHeight / (float) bitmapWidth));
        } else {
            this.fitHeight = (int) (vh * ratioShrink);
            this.fitWidth = (int) (this.fitHeight * (bitmapWidth / (float) bitmapHeight));
        }
    }

    private synchronized void drawBitmap(Canvas canvas) {
        if (this.bitmap == null) return;

        // The rectangle grows by half the growth on each side, so zoom is centred on the unscaled
        // fit rectangle. Example: fitWidth 200 at scale 1.5 gives diffX 100 and centerOffX 50, so
        // the rectangle spans offsetX-50 to offsetX+250, 300 wide.
        float diffX = (this.fitWidth * this.scale) - this.fitWidth;
        float diffY = (this.fitHeight * this.scale) - this.fitHeight;

        int centerOffX = (diffX == 0) ? 0 : (int) (diffX / 2);
        int centerOffY = (diffY == 0) ? 0 : (int) (diffY / 2);

        int centerX = this.offsetX - centerOffX;
        int centerY = this.offsetY - centerOffY;

        this.destRect.set(centerX, centerY, this.offsetX + this.fitWidth + centerOffX, this.offsetY + this.fitHeight + centerOffY);
        canvas.drawBitmap(this.bitmap, null, this.destRect, this.bitmapPaint);
    }

    /**
     * Requires transformedPaths to hold the key. It is built from the same block.parts.
     */
    private void drawPath(Canvas canvas, String key) {
        Path path = this.transformedPaths.get(key);
        canvas.drawPath(path, this.pathPaint);
    }

    /**
     * Parts whose key is missing from data, or whose value is anything but 1, are not drawn.
     */
    private synchronized void drawHighlightedPaths(Canvas canvas) {
        if (this.bitmap == null) return;

        for (PartSpec part : this.block.parts) {
            String key = part.key;
            if (this.data.containsKey(key) && (this.data.getInt(key) == 1))
                drawPath(canvas, key);
        }
    }

    /**
     * Maps block coordinates onto the drawn bitmap. The resource bounds are scaled to screen by
     * the smaller of the two scaled-fit/resource-size ratios. The block is fitted into those
     * bounds by the smaller ratio and centred along the spare axis. Example with ratioResource 1,
     * bounds 100x50 at left 0, block 50x50: ratioBlock = min(2, 1) = 1, cx = 100, translateX = 25.
     */
    private Matrix getMatrixForPath() {
        int newWidth = (int) (this.fitWidth * this.scale);
        int newHeight = (int) (this.fitHeight * this.scale);

        float wAr = (float) newWidth / resource.size.width;
        float hAr = (float) newHeight / resource.size.height;

        float ratioResource = wAr >= hAr ? hAr : wAr;

        float resourceLeft = this.resource.bounds.left * ratioResource;
        float resourceTop = this.resource.bounds.top * ratioResource;
        float resourceWidth = this.resource.bounds.width * ratioResource;
        float resourceHeight = this.resource.bounds.height * ratioResource;

        float blockWidth = this.block.size.width;
        float blockHeight = this.block.size.height;

        float blockWAr = resourceWidth / blockWidth;
        float blockHAr = resourceHeight / blockHeight;

        float ratioBlock = blockWAr <= blockHAr ? blockWAr : blockHAr;

        float cx = resourceWidth / ratioBlock;
        float cy = resourceHeight / ratioBlock;
        // The translation is applied before postScale and so is scaled too, which is why these
        // terms are divided by ratioBlock.
        float translateX = resourceLeft / ratioBlock + (cx - blockWidth) / 2;
        float translateY = resourceTop / ratioBlock + (cy - blockHeight) / 2;

        Matrix m = new Matrix();
        m.postTranslate(translateX, translateY);
        m.postScale(ratioBlock, ratioBlock);

        // Must match drawBitmap's centring so the paths line up with the bitmap.
        float diffX = (this.fitWidth * this.scale) - this.fitWidth;
        float diffY = (this.fitHeight * this.scale) - this.fitHeight;

        int centerOffX = (diffX == 0) ? 0 : (int) (diffX / 2);
        int centerOffY = (diffY == 0) ? 0 : (int) (diffY / 2);

        m.postTranslate(this.offsetX - centerOffX, this.offsetY - centerOffY);
        return m;
    }

    private Paint getPaintForPath() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(this.highlightColor);
        return p;
    }

    /**
     * Reads transformedPaths, so it must run after getTransformPath.
     */
    private Map<String, Region> getRegion() {
        Map<String, Region> regions = new HashMap<>();
        for (Map.Entry<String, Path> entry : this.transformedPaths.entrySet()) {
            regions.put(entry.getKey(), toRegion(entry.getValue()));
        }
        return regions;
    }

    private Map<String, Path> getTransformPath() {
        Map<String, Path> paths = new HashMap<>();
        Matrix m = getMatrixForPath();

        // Each Path returned by the factory is transformed in place. A shared instance would be
        // transformed again on every rebuild.
        for (PartSpec part : this.block.parts) {
            Path p = part.pathFactory.getPath();
            p.transform(m);
            paths.put(part.key, p);
        }
        return paths;
    }

    private int distance(PointF a, PointF b) {
        return (int) Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
    }

    /**
     * Region.setPath needs a clip. The path's bounds are used, truncated to ints, so fractional
     * edges can be trimmed.
     */
    private Region toRegion(Path path) {
        RectF rectF = new RectF();
        Region region = new Region();
        path.computeBounds(rectF, true);
        region.setPath(
                path,
                new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom)
        );
        return region;
    }

    /**
     * Centres only when initViewPortSize and a bitmap are set; otherwise the bitmap sits at the
     * top-left corner, 0,0.
     */
    private void centerBitmap() {
        int x = 0, y = 0;

        if ((this.bitmap != null) && (this.initViewPortSize != null)) {
            x = (int) ((this.initViewPortSize.width - this.fitWidth) / 2);
            y = (int) ((this.initViewPortSize.height - this.fitHeight) / 2);
        }

        this.offsetX = x;
        this.offsetY = y;
    }

    private void invalidateIfReady() {
        if (this.isReady()) invalidate();
    }

    private boolean isReady() {
        return this.resource != null && this.block != null && this.data != null;
    }

    /**
     * Only the reset step recentres. The min and max steps keep the current pan offset.
     */
    private void cycleZoom() {
        switch (this.zoomStep) {
            case stepReset:
                centerBitmap();
                this.scale = 1f;
                break;
            case stepMinZoom:
                scale = this.minScale;
                break;
            case stepMaxZoom:
                scale = this.maxScale;
                break;
        }

        this.zoomStep++;
        if (this.zoomStep > stepMinZoom) this.zoomStep = stepReset;
    }

    /**
     * After this, drawBitmap and drawHighlightedPaths return early until setResource decodes a new
     * bitmap.
     */
    public synchronized void recycle() {
        if (this.bitmap == null) return;
        this.bitmap.recycle();
        this.bitmap = null;
    }

    /**
     * Searches in reverse draw order, so the part drawn on top wins where parts overlap. Needs
     * setBlock and a draw or touch since the last reset or setBlock, because reversedParts or
     * regions are null until then.
     */
    public PartSpec findPartAt(float x, float y) {
        for (PartSpec part : this.reversedParts) {
            if (this.regions.get(part.key).contains((int) x, (int) y)) return part;
        }
        return null;
    }

    /**
     * zoomStep is left unchanged, so the next double tap continues the cycle where it was. Caches
     * are dropped so the next draw rebuilds them for scale 1.
     */
    public void reset() {
        centerBitmap();
        this.scale = 1f;
        this.transformedPaths = null;
        this.regions = null;
        invalidateIfReady();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With rendering disallowed, nothing is drawn, not even the bitmap.
        if (!allowRender) return;

        this.drawBitmap(canvas);
        // The bitmap can show before a resource and block are both set, but highlights wait until
        // both are.
        if (!this.isReady()) return;

        if (this.pathPaint == null) this.pathPaint = this.getPaintForPath();
        if (this.transformedPaths == null) this.transformedPaths = this.getTransformPath();
        if (this.regions == null) this.regions = this.getRegion();

        this.drawHighlightedPaths(canvas);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);

        int sizeW = MeasureSpec.getSize(wSpec);
        int sizeH = MeasureSpec.getSize(hSpec);

        int w = this.bitmap.getWidth();
        int h = this.bitmap.getHeight();

        // Uses the full spec size for MATCH_PARENT width or a bitmap wider than the space, else
        // the bitmap's own size. Example: a 300x200 bitmap with 500 available, not MATCH_PARENT,
        // measures 300x200.
        if (this.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || w > sizeW) {
            this.viewWidth = sizeW;
            this.viewHeight = sizeH;
        } else {
            this.viewWidth = w;
            this.viewHeight = h;
        }

        // Example: 300x200 gives 250.
        this.viewAverageSize = (int) (((float) this.viewWidth + (float) this.viewHeight) / 2);

        this.computeFitSize();
        this.centerBitmap();
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With transforms off, no pan, zoom, double tap or listener call happens.
        if (!this.transformEnabled) return super.onTouchEvent(event);

        long now = System.currentTimeMillis();

        int touchesSize = event.getPointerCount();

        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Zero acts as "no previous position", so the first event yields no pan jump.
        if ((this.lastRawX == 0.0f) && (this.lastRawY == 0.0f)) {
            this.lastRawX = rawX;
            this.lastRawY = rawY;
        }

        // After a secondary pointer was lifted, use the position recorded at that moment
        if (this.touchStartOffsetX != 0 || this.touchStartOffsetY != 0) {
            // This sets rawX to touchStartOffsetX, so move deltas stay zero and the remaining
            // finger does not pan until the next down or up clears the offset.
            rawX -= (rawX - this.touchStartOffsetX);
            rawY -= (rawY - this.touchStartOffsetY);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetTouchOffset();

                // Shifts the latest down time into first and records this one as second.
                this.tapTimes = new Pair<>(this.tapTimes.second, now);
                this.lastTouchDownTime = now;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                this.touchStartOffsetX = rawX;
                this.touchStartOffsetY = rawY;
                break;

            case MotionEvent.ACTION_UP:
                resetTouchOffset();

                long lastTapFirst = this.tapTimes.first;
                long lastTapSecond = this.tapTimes.second;
                // A double tap needs both downs recorded, less than doubleTapDuration between
                // them, and this up within doubleTapDuration of the second down. Example at 200:
                // downs at 1000 and 1150 and up at 1300 give 150 and 150, so the zoom cycles.
                if ((lastTapFirst > 0 && lastTapSecond > 0)
                        && ((lastTapSecond - lastTapFirst) < this.doubleTapDuration)
                        && (now - lastTapSecond) < this.doubleTapDuration) {
                    cycleZoom();

                    if (this.isReady()) {
                        this.transformedPaths = this.getTransformPath();
                        this.regions = this.getRegion();
                    }

                    invalidate();
                    this.lastRawX = rawX;
                    this.lastRawY = rawY;
                    // Returns early, so a double tap never reaches the listener.
                    return super.onTouchEvent(event);
                }

                // The single-tap limit is a fixed 200 ms, separate from doubleTapDuration.
                if (touchListener != null && (now - this.lastTouchDownTime) < 200)
                    touchListener.onTouch(this, event);
                break;

            case MotionEvent.ACTION_MOVE:
                // One finger pans by the truncated raw delta and clears the pinch baseline so a
                // later pinch starts fresh.
                if (touchesSize == 1) {
                    this.offsetX += (int) (rawX - this.lastRawX);
                    this.offsetY += (int) (rawY - this.lastRawY);

                    resetPinchDistance();
                } else if (touchesSize == 2) {
                    // Distance uses view-relative pointer coordinates, while panning uses raw
                    // screen coordinates.
                    int currentDistance = distance(
                            new PointF(event.getX(0), event.getY(0)),
                            new PointF(event.getX(1), event.getY(1))
                    );

                    // The first pinch move sets the baseline, so it changes the scale by zero.
                    if (this.lastPinchDistance == 0) this.lastPinchDistance = currentDistance;

                    float dist = currentDistance - this.lastPinchDistance;
                    // Example: viewAverageSize 250 and distance growing by 25 px adds 0.1 to the
                    // scale, clamped to minScale..maxScale.
                    float ratio = dist / this.viewAverageSize;
                    this.scale += ratio;

                    this.lastPinchDistance = currentDistance;

                    if (this.scale < this.minScale) this.scale = this.minScale;
                    if (this.scale > this.maxScale) this.scale = this.maxScale;
                } else {
                    resetPinchDistance();
                }

                // Paths and regions are rebuilt on every move so hit testing follows the current
                // pan and zoom, once a resource and a block are set.
                if (this.isReady()) {
                    this.transformedPaths = this.getTransformPath();
                    this.regions = this.getRegion();
                }

                invalidate();
                break;
        }

        this.lastRawX = rawX;
        this.lastRawY = rawY;

        return super.onTouchEvent(event);
    }

    /**
     * Only a value of 1 highlights. A redraw happens only once the view is ready.
     */
    public void putValue(String key, int value) {
        this.data.putInt(key, value);
        invalidateIfReady();
    }

    public void setAllowRender(boolean allow) {
        this.allowRender = allow;
        invalidate();
    }

    public void setBlock(BlockGroup block) {
        this.block = block;
        // Reverses a clone, because Arrays.asList writes through to its array, so block.parts
        // keeps its draw order.
        List<PartSpec> reversed = Arrays.asList(block.parts.clone());
        Collections.reverse(reversed);
        this.reversedParts = reversed;
        // Paths and regions built for the previous block are dropped, to be built for this one.
        this.transformedPaths = null;
        this.regions = null;
        invalidateIfReady();
    }

    /**
     * Merges values: keys absent from newData keep their old values, and a value that is not an
     * int is read by getInt as 0.
     */
    public void setData(Bundle newData) {
        for (String key : newData.keySet()) {
            this.data.putInt(key, newData.getInt(key));
        }
        invalidateIfReady();
    }

    /**
     * Bounds both the gap between the two downs and the time from the second down to the up.
     */
    public void setDoubleTapDuration(long millis) {
        this.doubleTapDuration = millis;
    }

    public void setEnabledTransformImage(boolean enabled) {
        this.transformEnabled = enabled;
    }

    /**
     * Recomputes fit and centring at once. onMeasure later repeats both.
     */
    public void setInitViewPortSize(BlockSize initViewPortSize) {
        this.initViewPortSize = initViewPortSize;
        this.computeFitSize();
        this.centerBitmap();
    }

    /**
     * Used by pinch clamping and cycleZoom. It does not clamp the current scale.
     */
    public void setMaxScale(float scale) {
        this.maxScale = scale;
    }

    public void setMinScale(float scale) {
        this.minScale = scale;
    }

    public void setOnBlockViewTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Decodes the bitmap and recentres, but fit size is only recomputed by onMeasure or
     * setInitViewPortSize.
     */
    public void setResource(BlockResource resource) {
        this.resource = resource;
        this.bitmap = BitmapFactory.decodeResource(this.context.getResources(), resource.drawableId);
        this.reset();
    }
}
