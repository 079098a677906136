/*
 * Turns the slide control into a circular one: the handle can be dragged in any direction and its
 * offset is clamped to a ring. A release counts once the handle is at least 80% of the ring radius
 * out, and the side of the centre it ends on picks the target. The inherited touch handling calls
 * moveHandle and pickTarget, so only geometry and drawing change here.
 */
package com.belrorix.voxox.utils.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Glow-pad style answer control for the lock screen: the handle in the middle of a ring is dragged
 * out to the left half of the ring to answer, or to the right half to decline.
 */
public class RotaryLocker extends SlideLocker {

    public RotaryLocker(Context context) {
        // Passing false selects the larger 30dp handle.
        super(context, false);
    }

    @Override
    protected float getMaxOffset() {
        // The ring radius is half the smaller side minus the handle radius, so the handle never
        // leaves the view; for example, a 300x220 px view at density 1 gives 110 - 30 = 80.
        return Math.max(0, Math.min(getWidth(), getHeight()) / 2f - getHandleRadius());
    }

    @Override
    protected void moveHandle(float dx, float dy) {
        float max = getMaxOffset();
        float distance = (float) Math.hypot(dx, dy);
        // A drag past the ring is scaled back onto it with its direction kept; for example, with
        // max 80, a drag to (120, 90) has distance 150, so the scale is 0.533 and the handle sits
        // at (64, 48).
        float scale = distance > max && distance > 0 ? max / distance : 1f;
        handleX = dx * scale;
        handleY = dy * scale;
    }

    @Override
    protected int pickTarget() {
        float max = getMaxOffset();
        // The threshold is a distance, not a horizontal offset, so a drag straight up or down also
        // counts, and handleX of exactly 0 then picks 1.
        if (max <= 0 || Math.hypot(handleX, handleY) < max * 0.8f) {
            return -1;
        }
        return handleX < 0 ? 0 : 1;
    }

    @Override
    public int getLayoutingHeight() {
        return (int) (220 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getHandleRadius();
        float max = getMaxOffset();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, max, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_LEFT);
        canvas.drawCircle(cx - max, cy, radius * 0.6f, paint);
        paint.setColor(COLOR_RIGHT);
        canvas.drawCircle(cx + max, cy, radius * 0.6f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx + handleX, cy + handleY, radius, paint);
    }
}
