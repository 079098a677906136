/*
 * An EditText that grows or shrinks its text so that all of it fits inside the view's padded area.
 * Text changes, size changes and the line and size setters all lead to resizeText, which records
 * the available width and height and asks applyTextSize for a size. findFittingSize answers from a
 * per-text cache or runs a binary search whose probes go through sizeTester, which lays the text
 * out with textPaint and compares its bounds with availableRect. The chosen size is applied in
 * pixels and reported to the optional listener.
 */
package com.belrorix.voxox.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoSizeEditText extends EditText {

    /**
     * Lays the text out at a probe size and reports whether it fits; created once in the
     * constructor and reused for every search.
     */
    private final SizeTester sizeTester;
    /**
     * Space the text must fit into, anchored at the origin; resizeText sets its right and bottom
     * to the padded width and height.
     */
    private final RectF availableRect = new RectF();
    /**
     * Maps the hash code of the current text to the pixel size found for it; a stored 0 reads as
     * absent, because SparseIntArray.get returns 0 for missing keys.
     */
    private final SparseIntArray sizeCache = new SparseIntArray();

    /**
     * Line limit used by the size test: -1 means no limit, and 1 switches the test to single-line
     * measuring.
     */
    private int maxLines;
    private float spacingMult = 1.0f;
    private float spacingAdd = 0.0f;

    // Manage the state of the view, does it need to recompute its size
    private boolean enableSizeCache = true;
    /**
     * Stays false until the constructor finishes, so resizeText ignores calls made by overridden
     * setters while the superclass constructor is still running.
     */
    private boolean initialized = false;

    // Attributes
    private TextPaint textPaint;
    /**
     * Lower and upper bounds of the search, in pixels; the minimum defaults to 12sp and the
     * maximum to the text size present after inflation.
     */
    private float minTextSize;
    private float maxTextSize;
    /**
     * Padded content width, written by resizeText and read by the multi-line test as the
     * StaticLayout width.
     */
    private int availableWidth;
    private TextSizeListener sizeListener;

    public AutoSizeEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        this.maxTextSize = getTextSize();

        if (maxLines == 0) {
            // no value was assigned during construction
            maxLines = -1;
        }

        sizeTester = new SizeTester() {
            final RectF textBounds = new RectF();

            @Override
            public int testSize(final int suggestedSize, final RectF availableSpace) {
                // The probe size is set on the shared textPaint, so every measurement below uses
                // it; textPaint is only created in setTypeface.
                textPaint.setTextSize(suggestedSize);
                final String text = getText().toString();
                final boolean singleLine = getMaxLines() == 1;
                // Single-line text is measured as one unwrapped run, taking the font spacing as
                // the height and the advance width of the whole string as the width.
                if (singleLine) {
                    textBounds.bottom = textPaint.getFontSpacing();
                    textBounds.right = textPaint.measureText(text);
                } else {
                    // Multi-line text is wrapped at availableWidth with the view's line spacing,
                    // so its height grows as the size grows.
                    final StaticLayout layout = new StaticLayout(text, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
                            spacingMult, spacingAdd, true);

                    // return early if we have more lines
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }
                    textBounds.bottom = layout.getHeight();
                    int maxWidth = -1;
                    // The widest line sets the width, and each line's right and left edges are
                    // truncated to int before subtracting.
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                        }
                    }
                    textBounds.right = maxWidth;
                }

                textBounds.offsetTo(0, 0);
                // The tester never returns 0, so the search below never exits on an exact match
                // and always narrows down to a boundary.
                if (availableSpace.contains(textBounds)) {
                    // may be too small, don't worry we will find the best match
                    return -1;
                }
                // else, too big
                return 1;

            }
        };
        initialized = true;
    }

    /**
     * Searches sizes from start up to end minus one, because hi begins at end - 1 and end itself
     * is never probed. For example, with start 10, end 14 and sizes up to 12 fitting, it probes 11
     * (fits, lo becomes 12), then 12 (fits, lastBest 12, lo 13), then 13 (too big, hi 12, lastBest
     * 12), and returns 12.
     */
    private int binarySearchSize(int start, final int end, final SizeTester sizeTester, final RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            final int midValCmp = sizeTester.testSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    private int findFittingSize(final int textSize, final int fontSize, final SizeTester sizeTester, final RectF availableSpace) {
        if (!enableSizeCache) {
            return binarySearchSize(textSize, fontSize, sizeTester, availableSpace);
        }

        final String text = getText().toString();
        // Texts with equal hash codes share one entry; cached sizes also depend on the available
        // area, which is why size changes clear the cache.
        final int key = text == null ? 0 : text.hashCode();
        int size = sizeCache.get(key);
        if (size != 0) {
            return size;
        }
        size = binarySearchSize(textSize, fontSize, sizeTester, availableSpace);
        sizeCache.put(key, size);
        return size;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    private void resizeText() {
        if (!initialized) {
            return;
        }
        // The search starts from the minimum size truncated to whole pixels.
        final int minSize = (int) minTextSize;

        final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        this.availableWidth = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        // Before the first layout the measured width is 0, so nothing is resized until the view
        // has real dimensions.
        if (this.availableWidth <= 0) {
            return;
        }

        availableRect.right = availableWidth;
        availableRect.bottom = heightLimit;
        applyTextSize(minSize);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Cleared first, because every cached size was computed for the previous dimensions.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            scheduleResize();
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        scheduleResize();
    }

    private void applyTextSize(final int startSize) {
        final int newSize = findFittingSize(startSize, ((int) maxTextSize), sizeTester, availableRect);
        // Calls the superclass setter directly in pixels; going through this class's setTextSize
        // would overwrite maxTextSize and start another resize.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        if (sizeListener != null) {
            sizeListener.onTextSizeChanged(newSize);
        }
    }

    /**
     * Runs the resize at once on the calling thread; nothing is deferred.
     */
    private void scheduleResize() {
        resizeText();
    }

    public void setEnableSizeCache(final boolean enable) {
        this.enableSizeCache = enable;
        sizeCache.clear();
        resizeText();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        // The spacing is stored only for the next StaticLayout measurement; no resize is started
        // here.
        super.setLineSpacing(add, mult);
        this.spacingMult = mult;
        this.spacingAdd = add;
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        maxLines = lines;
        scheduleResize();
    }

    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        scheduleResize();
    }

    public void setMinTextSize(final float minTextSize) {
        this.minTextSize = minTextSize;
        scheduleResize();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        scheduleResize();
    }

    @Override
    public void setSingleLine(final boolean singleLine) {
        super.setSingleLine(singleLine);
        // Turning single-line off lifts the line limit entirely (-1) rather than restoring an
        // earlier value.
        maxLines = singleLine ? 1 : -1;
        scheduleResize();
    }

    @Override
    public void setTextSize(final float size) {
        // As in TextView, a size without a unit is read as scaled pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context context = getContext();
        Resources r = Resources.getSystem();
        if (context != null) {
            r = context.getResources();
        }

        maxTextSize = TypedValue.applyDimension(unit,
                size,
                r.getDisplayMetrics());
        sizeCache.clear();
        resizeText();
    }

    @Override
    public void setTypeface(final Typeface tf) {
        if (textPaint == null) {
            textPaint = new TextPaint(getPaint());
        }
        textPaint.setTypeface(tf);
        resizeText();
        super.setTypeface(tf);
    }

    /**
     * Used only by binarySearchSize; the tester built in the constructor returns only -1 or 1.
     */
    private interface SizeTester {
        /**
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSPace}, > 0
         * otherwise
         */
        int testSize(int suggestedSize, RectF availableSpace);
    }

    /**
     * Receives the fitted size in pixels after every applied resize.
     */
    public interface TextSizeListener {

        void onTextSizeChanged(int size);
    }


}
