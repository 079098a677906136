/*
 * Turns color strings into chat-bubble NinePatches and small circular dot bitmaps, using the app
 * context and one shared Paint. A public bubble getter calls buildBubble with fixed dp sizes and
 * Top alignment. A BubblePatch then builds the body and tail path, renders it into a bitmap and
 * computes two stretch points, and buildNinePatch passes all three to NinePatchBuilder. Every
 * render in both inner classes sets the shared paint's color just before drawing, so each render
 * draws with its own color.
 */
package com.belrorix.voxox.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrorix.voxox.ui.util.NinePatchBuilder;
import com.belrorix.voxox.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public enum  NinePatchFactory {
    INSTANCE;

    private final Context context;
    /**
     * This one Paint is reused by every CircleBitmap and BubblePatch render. Each render sets the
     * color on it just before drawing.
     */
    private Paint paint;

    NinePatchFactory() {
        this.context = VoxoxApp.getInstance().getApplicationContext();
        Resources viewRes = this.context.getResources();
        init();
    }

    private void setupPaint() {
        paint = new Paint();
        // SRC mode writes the paint's pixels over the destination, alpha included. setColor later
        // replaces the alpha of 0 set here, because a color carries its own alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setTextScaleX(1);
        paint.setAlpha(0);
        paint.setAntiAlias(true);
    }

    private void init() {
        setupPaint();
    }

    @Nullable
    private Bitmap colorToBitmap(@NonNull final String color) {
        // 12 is in dp. CircleBitmap scales it by density, so at density 2 the dot is a 48x48
        // bitmap.
        CircleBitmap circle = new CircleBitmap(color, 12);
        return circle.getBitmap();
    }

    @Nullable
    private NinePatch buildNinePatch(@NonNull final Bitmap bitmap, @NonNull final Point start, @NonNull final Point end) {
        Resources res = context.getResources();
        NinePatchBuilder whiteBuilder = new NinePatchBuilder(res, bitmap);
        whiteBuilder.setStretchStart(start.x, start.y);
        whiteBuilder.setStretchEnd(end.x, end.y);
        return whiteBuilder.build();
    }

    @Nullable
    private NinePatch buildBubble(@NonNull final TailSide side, @NonNull final TailAlignment alignment, @NonNull final String color) {
        // These sizes are dp values that BubblePatch multiplies by the density. At density 2 that
        // gives 24px corners and a 16x16px tail.
        float radiusX = 12, radiusY = 12;
        int tailWidth = 8, tailHeight = 8;
        BubblePatch bb = new BubblePatch(side, alignment, color, radiusX, radiusY, tailWidth, tailHeight);
        Point start = bb.getStartPoint();
        Point end = bb.getEndPoint();
        return buildNinePatch(bb.getBitmap(), start, end);
    }

    public List<Bitmap> colorsToBitmaps(@NonNull final CharSequence[] colors) {
        // Gives one bitmap per color, in input order. An empty array gives an empty list, and a
        // null element throws when toString is called on it.
        List<Bitmap> bitmaps = new ArrayList<>();
        for (CharSequence c : colors) {
            bitmaps.add(colorToBitmap(c.toString()));
        }
        return bitmaps;
    }

    @Nullable
    public NinePatch getNoneLeftBubble(@NonNull final String color) {
        // All four public getters ask for Top alignment, so the Offset and Bottom branches below
        // are reached only through these enums.
        return buildBubble(TailSide.NoneLeft, TailAlignment.Top, color);
    }

    @Nullable
    public NinePatch getLeftBubble(@NonNull final String color) {
        return buildBubble(TailSide.Left, TailAlignment.Top, color);
    }

    @Nullable
    public NinePatch getNoneRightBubble(@NonNull final String color) {
        return buildBubble(TailSide.NoneRight, TailAlignment.Top, color);
    }

    @Nullable
    public NinePatch getRightBubble(@NonNull final String color) {
        return buildBubble(TailSide.Right, TailAlignment.Top, color);
    }

    /**
     * None appears in neither hasTail nor hasNoneTail, so a None bubble gets no tail and no
     * widening.
     */
    private enum TailSide { None, NoneLeft, NoneRight, Left, Right }

    private enum TailAlignment { Top, Offset, Bottom }

    private class CircleBitmap {
        private Bitmap bitmap;
        private Path path;
        private float scale = ViewUtils.getDensity();
        private float radius;
        private String color;

        /**
         * The path must exist before renderBitmap, because renderBitmap reads it through getPath.
         */
        public CircleBitmap(@NonNull final String color, final float radius) {
            this.color = color;
            this.radius = radius * scale;
            this.path = buildPath();
            this.bitmap = renderBitmap(this.color);
        }

        @Nullable
        private Path buildPath() {
            return createCirclePath();
        }

        @Nullable
        private Bitmap renderBitmap(@NonNull final String color) {
            Bitmap renderedBitmap = null;
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // bad color fails the whole build.
            int c = Color.parseColor(color);
            Path path = getPath();
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // The circle's bounds run from 0 to 2r, so the bitmap is exactly the circle's
            // diameter. With r = 24 this gives a 48x48 bitmap.
            int width = (int)bounds.width();
            int height = (int)bounds.height();
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c_ = new Canvas(b);
            paint.setColor(c);
            if (path != null)
                c_.drawPath(path, paint);
            renderedBitmap = b;
            return renderedBitmap;
        }

        @Nullable
        private Bitmap getBitmap() {
            return bitmap;
        }

        @Nullable
        private Path getPath() {
            return path;
        }

        @Nullable
        private Path createCirclePath() {
            Path circlePath = new Path();
            float r = radius;
            if (r < 0) r = 0;
            // The center sits at (r, r), so the circle touches the top and left edges and fits in
            // the bitmap with no offset.
            circlePath.addCircle(r, r, r, Path.Direction.CW);
            return circlePath;
        }
    }

    /**
     * Builds one bubble bitmap: a rounded body, an optional triangular tail and the two stretch
     * points. Sizes are scaled by density in the constructor and are in pixels after that.
     */
    private class BubblePatch {
        private Bitmap bitmap;
        private Path bodyPath;
        private Point[] tailPoints;
        private int tailMask;
        private int tailWidth, tailHeight;
        private TailSide tailSide;
        private TailAlignment tailAlignment;
        private float cornerRadius, width, height;
        private float verticalRadius, topOffset, bottomOffset;
        private Point startPoint, endPoint;
        private float scale = ViewUtils.getDensity();
        private String color;

        /**
         * The order of steps matters. The tail mask must be set before buildShape rounds the
         * corners, and the width and height must be set before the tail and body paths use them.
         * computePoints reads the rendered bitmap's size, so it runs last.
         */
        public BubblePatch(@NonNull final TailSide tailSide, @NonNull final TailAlignment tailAlignment, @NonNull final String color, final float radiusX, final float radiusY, final int tailWidth, final int tailHeight) {
            this.tailSide = tailSide;
            this.tailAlignment = tailAlignment;
            this.color = color;
            this.cornerRadius = radiusX * scale;
            this.verticalRadius = radiusY * scale;
            this.tailWidth = (int)((float)tailWidth * scale);
            this.tailHeight = (int)((float)tailHeight * scale);
            this.tailMask = this.computeTailMask();
            this.topOffset = 0;
            this.bottomOffset = 0;
            // The body box is sized to hold two corner radii plus the tail's own size. At density
            // 2 this is 24*2 + 16 = 64 in each direction.
            this.height = this.verticalRadius * 2 + this.tailHeight;
            this.width = this.cornerRadius * 2 + this.tailWidth;
            this.tailPoints = buildTailPoints();
            this.bodyPath = buildShape();
            this.bitmap = renderBitmap(this.color);
            computePoints();
        }

        /**
         * Joins the body and the tail into one path. For Left the tail stays at the origin and the
         * body shifts right by tailWidth. For Right the body stays and the tail is placed at x =
         * width.
         */
        @Nullable
        private Path buildShape() {
            Path path = buildBodyPath();
            if (hasTail()) {
                Path triPath = buildTailPath();
                float offsetY = 0;
                float offsetX = 0;
                switch (tailAlignment) {
                    case Top:
                        offsetY = 0;
                        break;
                    case Offset:
                        // The tail is centered in the height left after topOffset. At density 2:
                        // (64 - 0 - 16) / 2 = 24.
                        offsetY = (height - topOffset - tailHeight) / 2;
                        break;
                    case Bottom:
                        offsetY = height - this.tailHeight;
                        break;
                }
                switch (tailSide) {
                    case Left:
                        offsetX = this.tailWidth;
                        // triPath becomes the combined path, with the body added after it, so the
                        // tail's vertical edge at x = tailWidth lines up with the shifted body's
                        // left edge.
                        triPath.offset(0, offsetY);
                        triPath.addPath(path, offsetX, 0);
                        path = triPath;
                        break;
                    case Right:
                        // The body's right edge is at x = width, so a tail whose vertical edge is
                        // at its own x = 0 joins it there.
                        offsetX = width;
                        path.addPath(triPath, offsetX, offsetY);
                        break;
                }
            }
            return path;
        }

        /**
         * Works in pixels of the rendered bitmap. At density 2 every Top bubble is 80x64, so
         * start.y = 80 - (16 + 48) = 16 and end.y = 64 - 48 = 16. start.x is 40 for Left and
         * NoneLeft, which skip the tail and a corner, and 24 for Right and NoneRight. end.x is 24
         * for Top.
         */
        private void computePoints() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Point start = new Point(0, 0);
            Point end = new Point(0, 0);
            // The cast binds before the multiplication, so the radius is truncated first and then
            // doubled.
            start.y = width - (tailWidth + (int)this.cornerRadius * 2);
            switch (tailSide) {
                case None:
                    start.x = (int)this.cornerRadius;
                    break;
                case NoneLeft:
                    start.x = tailWidth + (int)this.cornerRadius;
                    break;
                case NoneRight:
                    start.x = (int)this.cornerRadius;
                    break;
                case Left:
                    start.x = tailWidth + (int)this.cornerRadius;
                    break;
                case Right:
                    start.x = (int)this.cornerRadius;
                    break;
            }
            end.y = height - (int)this.verticalRadius * 2;
            switch (tailAlignment) {
                case Top:
                    end.x = (int)cornerRadius;
                    break;
                case Offset:
                    // For Offset, end.x also skips the tail height and end.y is halved. At density
                    // 2 that gives end.x = 40 and end.y = 8.
                    end.x = (int)cornerRadius + tailHeight;
                    end.y = end.y / 2;
                    break;
                case Bottom:
                    end.x = (int)cornerRadius;
                    break;
            }
            this.startPoint = start;
            this.endPoint = end;
        }

        // Bits of the body corners drawn square: 1 top-right, 2 top-left, 4 bottom-right, 8 bottom-left.
        private int computeTailMask() {
            // Only Top and Bottom alignment square a corner. Offset, and every side with no tail,
            // leave the mask at 0 so that all four corners are rounded.
            int mask = 0;
            if (tailSide == TailSide.Left) {
                switch (tailAlignment) {
                    case Top:
                        mask = 2;
                        break;
                    case Bottom:
                        mask = 8;
                        break;
                }
            } else if (tailSide == TailSide.Right) {
                switch (tailAlignment) {
                    case Top:
                        mask = 1;
                        break;
                    case Bottom:
                        mask = 4;
                        break;
                }
            }
            return mask;
        }

        @Nullable
        private Point[] buildTailPoints() {
            Point[] pp = null;
            switch (tailSide) {
                case Left:
                    pp = leftTailPoints();
                    break;
                case Right:
                    pp = rightTailPoints();
                    break;
                case None:
                    break;
            }
            return pp;
        }

        /**
         * Draws the body path at its own bounds. For the tail-less sides it then copies the result
         * into a bitmap that is tailWidth wider, so it matches the tailed sizes.
         */
        @Nullable
        private Bitmap renderBitmap(@NonNull final String color) {
            Bitmap renderedBitmap;
            int c = Color.parseColor(color);
            Path path = getBodyPath();
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // Each path starts at x = 0 and y = 0, so the bounds width and height equal the
            // extent. Right at density 2 spans 0 to 80 by 0 to 64.
            int width = (int)bounds.width();
            int height = (int)bounds.height();
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c_ = new Canvas(b);
            paint.setColor(c);
            if (path != null)
                c_.drawPath(path, paint);
            renderedBitmap = b;
            if (hasNoneTail()) {
                float offset = 0;
                // At density 2 the 64x64 body becomes 80x64. NoneLeft is drawn at x = 16, leaving
                // the empty strip on the tail side, and NoneRight is drawn at x = 0.
                Bitmap bb = Bitmap.createBitmap((int)bounds.width() + tailWidth, (int)bounds.height(), Bitmap.Config.ARGB_8888);
                switch (tailSide) {
                    case NoneLeft:
                        offset = tailWidth;
                        break;
                    default:
                        offset = 0;
                        break;
                }
                Canvas cc = new Canvas(bb);
                // drawBitmap gets a null paint, so this color does not affect the copy. It only
                // changes the shared paint, and the next render sets the paint's color again
                // before drawing.
                paint.setColor(Color.TRANSPARENT);
                cc.drawBitmap(b, offset, 0, null);
                renderedBitmap = bb;
            }
            return renderedBitmap;
        }

        @Nullable
        private Bitmap getBitmap() {
            return bitmap;
        }

        @Nullable
        private Path getBodyPath() {
            return bodyPath;
        }

        @Nullable
        private Point[] leftTailPoints() {
            Point[] pp = null;
            int offset = tailHeight / 2;
            switch (tailAlignment) {
                case Top:
                    pp = new Point[]{ new Point(0, 0), new Point(tailWidth, 0), new Point(tailWidth, tailHeight) };
                    break;
                case Offset:
                    pp = new Point[]{ new Point(0, offset), new Point(tailWidth, 0), new Point(tailWidth, tailHeight) };
                    break;
                case Bottom:
                    pp = new Point[]{ new Point(tailWidth, 0), new Point(0, tailHeight), new Point(tailWidth, tailHeight) };
                    break;
            }
            return pp;
        }

        @Nullable
        private Point getStartPoint() {
            return startPoint;
        }

        @Nullable
        private Point getEndPoint() {
            return endPoint;
        }

        @Nullable
        private Point[] rightTailPoints() {
            Point[] pp = null;
            int offset = tailHeight / 2;
            switch (tailAlignment) {
                case Top:
                    pp = new Point[]{ new Point(0, 0), new Point(tailWidth, 0), new Point(0, tailHeight) };
                    break;
                case Offset:
                    pp = new Point[]{ new Point(0, 0), new Point(0, tailHeight), new Point(tailWidth, offset) };
                    break;
                case Bottom:
                    pp = new Point[]{ new Point(0, 0), new Point(tailWidth, tailHeight), new Point(0, tailHeight) };
                    break;
            }
            return pp;
        }

        @Nullable
        private Path buildBodyPath() {
            Path path = new Path();
            float rx = this.cornerRadius, ry = this.verticalRadius;
            int tailMask = this.tailMask;
            if (rx < 0) rx = 0;
            if (ry < 0) ry = 0;
            // topOffset and bottomOffset are always 0 in this class, so w and h equal the full
            // width and height.
            float w = this.width - bottomOffset;
            float h = this.height - topOffset;
            // Radii are clamped to half the box, so the straight edges x and y never go negative.
            float maxX = w/2, maxY = h/2;
            if (rx > maxX) rx = maxX;
            if (ry > maxY) ry = maxY;
            float x = w - rx*2;
            float y = h - ry*2;
            // The path starts at width rather than w; the two are equal here because bottomOffset
            // is 0.
            path.moveTo(width, topOffset + ry);

            // top-right corner
            if ((tailMask & 1) == 0) {
                path.rQuadTo(0, -ry, -rx, -ry);
            } else {
                path.rLineTo(0, -ry);
                path.rLineTo(-rx, 0);
            }

            // top edge
            path.rLineTo(-x, 0.f);

            // top-left corner
            if ((tailMask & 2) == 0) {
                path.rQuadTo(-rx, 0, -rx, ry);
            } else {
                path.rLineTo(-rx, 0);
                path.rLineTo(0, ry);
            }

            // left edge
            path.rLineTo(0, y);

            // bottom-left corner
            if ((tailMask & 8) == 0) {
                path.rQuadTo(0, ry, rx, ry);
            } else {
                path.rLineTo(0, ry);
                path.rLineTo(rx, 0);
            }

            // bottom edge and bottom-right corner
            path.rLineTo(x, 0.f);
            if ((tailMask & 4) == 0) {
                path.rQuadTo(rx, 0, rx, -ry);
            } else {
                path.rLineTo(rx, 0);
                path.rLineTo(0, -ry);
            }
            path.rLineTo(0.f, -y);
            path.close();
            return path;
        }

        @Nullable
        private Path buildTailPath() {
            Path tp = null;
            // A tail needs at least three points to enclose an area; otherwise this returns null,
            // which hasTail keeps buildShape from using.
            if (this.tailPoints != null && this.tailPoints.length > 2) {
                tp = new Path();
                tp.moveTo(tailPoints[0].x, tailPoints[0].y);
                for (int i = 1; i < tailPoints.length; i++) {
                    Point p = tailPoints[i];
                    tp.lineTo(p.x, p.y);
                }
                tp.close();
            }
            return tp;
        }

        private boolean hasNoneTail() {
            return tailSide == TailSide.NoneLeft || tailSide == TailSide.NoneRight;
        }

        private boolean hasTail() {
            // Only Left and Right count as having a tail; None, NoneLeft and NoneRight do not.
            return tailSide != TailSide.NoneLeft && tailSide != TailSide.NoneRight && tailSide != TailSide.None;
        }
    }
}
