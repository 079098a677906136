package com.belrorix.voxox.ui.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a {@link NinePatch} from a plain bitmap and one stretchable region per axis.
 */
public class NinePatchBuilder {

    private static final int NO_COLOR = 0x00000001;

    private final Resources resources;
    private final Bitmap bitmap;
    private int xStart;
    private int xEnd;
    private int yStart;
    private int yEnd;

    public NinePatchBuilder(Resources resources, Bitmap bitmap) {
        this.resources = resources;
        this.bitmap = bitmap;
        this.xEnd = bitmap.getWidth();
        this.yEnd = bitmap.getHeight();
    }

    /**
     * Sets the horizontal stretchable region.
     *
     * @param x     left edge of the region
     * @param width width of the region
     */
    public void setStretchStart(int x, int width) {
        xStart = x;
        xEnd = x + width;
    }

    /**
     * Sets the vertical stretchable region.
     *
     * @param y      top edge of the region
     * @param height height of the region
     */
    public void setStretchEnd(int y, int height) {
        yStart = y;
        yEnd = y + height;
    }

    public NinePatch build() {
        bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
        return new NinePatch(bitmap, buildChunk(), null);
    }

    /**
     * Serialized Res_png_9patch: header, x divs, y divs, then one color per patch.
     */
    private byte[] buildChunk() {
        int colors = 9;
        ByteBuffer buffer = ByteBuffer.allocate(32 + 2 * 4 + 2 * 4 + colors * 4)
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put((byte) colors);
        // x/y div offsets, padding left/right/top/bottom, colors offset
        for (int i = 0; i < 7; i++) {
            buffer.putInt(0);
        }
        buffer.putInt(xStart);
        buffer.putInt(xEnd);
        buffer.putInt(yStart);
        buffer.putInt(yEnd);
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
