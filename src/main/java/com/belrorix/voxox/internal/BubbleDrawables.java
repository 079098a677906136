/*
 * Builds four chat-bubble nine-patches once, at construction, from the default user and friend
 * bubble colors, then hands out drawables over them. Right-side patches use the user color and
 * left-side patches use the friend color, and each side has a tailed form and a tail-less form.
 * Callers pick a form through the two boolean getters. Each call wraps the shared patch in a fresh
 * NinePatchDrawable that uses the app resources.
 */
package com.belrorix.voxox.internal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;

import com.belrorix.voxox.internal.datatypes.ChatBubbleList;

import java.util.List;

public class BubbleDrawables {

    /**
     * These are assigned only by loadPatches from the constructor. The none variants have the same
     * bitmap width as the tailed ones, with the tail area left empty.
     */
    private NinePatch rightPatch;
    private NinePatch noneRightPatch;
    private NinePatch leftPatch;
    private NinePatch noneLeftPatch;
    private final Resources resources;

    public BubbleDrawables() {
        // The app singleton must exist before construction. The resources are kept for wrapping
        // patches later in toDrawable.
        final Context context = VoxoxApp.getInstance().getApplicationContext();
        resources = context.getResources();
        loadPatches();
    }

    private NinePatchDrawable leftDrawable() {
        return toDrawable(leftPatch);
    }

    private NinePatchDrawable noneLeftDrawable() {
        return toDrawable(noneLeftPatch);
    }

    private NinePatchDrawable rightDrawable() {
        return toDrawable(rightPatch);
    }

    private NinePatchDrawable noneRightDrawable() {
        return toDrawable(noneRightPatch);
    }

    private void loadPatches() {
        // The colors are read once here, so this instance keeps the colors it was built with.
        final String userBubbleColor = ChatBubbleList.getDefaultUserBubble();
        final String friendBubbleColor = ChatBubbleList.getDefaultFriendBubble();

        rightPatch = NinePatchFactory.INSTANCE.getRightBubble(userBubbleColor);
        noneRightPatch = NinePatchFactory.INSTANCE.getNoneRightBubble(userBubbleColor);

        leftPatch = NinePatchFactory.INSTANCE.getLeftBubble(friendBubbleColor);
        noneLeftPatch = NinePatchFactory.INSTANCE.getNoneLeftBubble(friendBubbleColor);
    }

    private NinePatchDrawable toDrawable(NinePatch patch) {
        return new NinePatchDrawable(resources, patch);
    }

    public List<Bitmap> getDotBitmaps(CharSequence[] colors) {
        return NinePatchFactory.INSTANCE.colorsToBitmaps(colors);
    }

    public NinePatchDrawable getLeftBubbleDrawable(boolean show) {
        // true gives the tailed bubble and false the tail-less one. Each call returns a new
        // drawable over the one patch that every call shares.
        return show ? leftDrawable() : noneLeftDrawable();
    }

    public NinePatchDrawable getRightBubbleDrawable(boolean show) {
        return show ? rightDrawable() : noneRightDrawable();
    }
}
