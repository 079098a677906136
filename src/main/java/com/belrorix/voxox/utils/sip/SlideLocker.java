/*
 * A horizontal slide control: a touch that starts on the handle drags it along a track, and on
 * release the handle's offset decides whether the listener gets 0 (left), 1 (right) or nothing.
 * onTouchEvent drives the sequence, calling moveHandle on each move and pickTarget then reset on
 * release. Subclasses change the geometry by overriding getMaxOffset, moveHandle, pickTarget and
 * onDraw. The handle position is kept as an offset from the view centre.
 */
package com.belrorix.voxox.utils.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Slide-to-answer control: the handle in the middle is dragged to the left target to answer
 * or to the right target to decline.
 */
public class SlideLocker extends View implements DtmfListener.Locker {
    protected static final int COLOR_LEFT = Color.rgb(0x2E, 0xB8, 0x4B);
    protected static final int COLOR_RIGHT = Color.rgb(0xE0, 0x3C, 0x31);
    private static final int COLOR_TRACK = Color.argb(0x40, 0x80, 0x80, 0x80);

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    /**
     * Selects the smaller handle (22dp instead of 30dp) and the shorter bar (64dp instead of
     * 96dp).
     */
    private final boolean compact;
    private DtmfListener listener;
    private DtmfListener.LockType lockType = DtmfListener.LockType.CALL;
    /**
     * The handle's offset from the view centre in pixels; (0, 0) is the rest position that reset
     * returns to.
     */
    protected float handleX;
    protected float handleY;
    /**
     * The finger's position relative to the handle at touch-down, so the handle keeps that offset
     * instead of jumping under the finger on the first move.
     */
    private float downX;
    private float downY;
    private boolean dragging;

    public SlideLocker(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        this.density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    protected float getHandleRadius() {
        return (compact ? 22 : 30) * density;
    }

    /**
     * @return how far the handle may move from the centre.
     */
    protected float getMaxOffset() {
        // For example, a 400 px wide view at density 1 and not compact gives 200 - 30 - 8 = 162;
        // views too narrow are clamped to 0, which leaves the handle unable to move.
        return Math.max(0, getWidth() / 2f - getHandleRadius() - 8 * density);
    }

    /**
     * Keeps the handle on its track.
     */
    protected void moveHandle(float dx, float dy) {
        float max = getMaxOffset();
        handleX = Math.max(-max, Math.min(max, dx));
        // Vertical motion is dropped, which keeps the handle on the track.
        handleY = 0;
    }

    /**
     * @return 0 for the left target, 1 for the right one, -1 when the handle was not dragged far enough.
     */
    protected int pickTarget() {
        // The threshold is 80% of the half track; with max 162, the handle must reach 129.6 px or
        // beyond on either side, and a zero-width view yields no choice.
        float threshold = getMaxOffset() * 0.8f;
        if (threshold <= 0) {
            return -1;
        }
        if (handleX <= -threshold) {
            return 0;
        }
        return handleX >= threshold ? 1 : -1;
    }

    public void reset() {
        dragging = false;
        handleX = 0;
        handleY = 0;
        invalidate();
    }

    @Override
    public void setOnLeftRightListener(DtmfListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTypeOfLock(DtmfListener.LockType type) {
        lockType = type;
    }

    @Override
    public int getLayoutingWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutingHeight() {
        return (int) ((compact ? 64 : 96) * density);
    }

    @Override
    public void show() {
        // A control shown again starts from rest.
        reset();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getHandleRadius();
        float max = getMaxOffset();

        paint.setColor(COLOR_TRACK);
        // The track spans both targets plus one handle radius at each end, so the handle is
        // covered at either extreme, and a corner radius equal to the handle radius gives round
        // ends.
        canvas.drawRoundRect(cx - max - radius, cy - radius, cx + max + radius, cy + radius, radius, radius, paint);
        paint.setColor(COLOR_LEFT);
        canvas.drawCircle(cx - max, cy, radius * 0.6f, paint);
        paint.setColor(COLOR_RIGHT);
        canvas.drawCircle(cx + max, cy, radius * 0.6f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx + handleX, cy + handleY, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are made relative to the centre so they are in the same frame as
        // handleX and handleY.
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only within 1.5 handle radii of the handle's centre; returning
                // false otherwise means this view receives no further events of that gesture.
                dragging = Math.hypot(x - handleX, y - handleY) <= getHandleRadius() * 1.5f;
                downX = x - handleX;
                downY = y - handleY;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveHandle(x - downX, y - downY);
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The target must be read before reset zeroes handleX.
                    int target = pickTarget();
                    reset();
                    if (target >= 0 && listener != null) {
                        listener.onLeftRight(target);
                    }
                    // A release after a drag is consumed even when no target was reached.
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture returns the handle to rest without notifying the listener.
                reset();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
