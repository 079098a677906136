/*
 * Builds the list of chat bubble styles from two parallel string-array resources, one option per
 * entry, each with a dot icon when icons are wanted. It then marks the option whose value matches
 * the stored choice for the bubble type. Type 0 is used for the user and 1 for a friend, and the
 * type picks which SessionManager setting is read. Construction loads both the options and the
 * selection; refreshSelection re-reads the stored choice later.
 */
package com.belrorix.voxox.internal.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.digi.omni.R;
import com.belrorix.voxox.internal.BubbleDrawables;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppLog;

public class ChatBubbleList extends ArrayList<ChatBubbleList.ChatBubbleOption> {

    private static final long serialVersionUID = 1L;

    public class ChatBubbleOption {
        public String label;
        public String value;
        public Drawable icon;
        public boolean selected;
    }

    /**
     * Only 0 and 1 are handled by loadSelectedValue; any other value makes it return an empty
     * string, so no option ends up selected unless one has an empty value.
     */
    private int bubbleType;

    private final Context context;

    private final boolean withIcons;

    public ChatBubbleList(final Context context, int bubbleType) {
        this.context = context;
        this.bubbleType = bubbleType;
        withIcons = true;
        loadOptions();
    }

    private List<Bitmap> loadIcons(final CharSequence[] values) {
        BubbleDrawables bubbleDrawables = new BubbleDrawables();
        return bubbleDrawables.getDotBitmaps(values);
    }

    /**
     * Returns the label, not the value, of the first selected option, or an empty string when none
     * is selected; getSelectedIcon matches on this label.
     */
    private String getSelectedValue() {
        for (int outerIndex = 0; outerIndex < size(); outerIndex++) {
            if (get(outerIndex).selected) {
                return get(outerIndex).label;
            }
        }
        return "";
    }

    /**
     * Uses the application context and skips icons because only the stored choice is needed;
     * building the list already runs loadSelectedValue once, so an empty setting is filled before
     * this second call.
     */
    private static String defaultValueFor(final int type) {
        final VoxoxApp inst = VoxoxApp.getInstance();
        final Context context = inst.getApplicationContext();
        return new ChatBubbleList(context, type, false).loadSelectedValue();
    }

    public static String getDefaultFriendBubble() {
        return defaultValueFor(1);
    }

    public static String getDefaultUserBubble() {
        return defaultValueFor(0);
    }

    private void loadOptions() {
        final String bubbleValues[] = context.getResources().getStringArray(R.array.chat_bubble_value_array);
        final String bubbleNames[] = context.getResources().getStringArray(R.array.chat_bubble_name_array);
        populate(bubbleNames, bubbleValues);
    }

    /**
     * Names are read at the values' positions, so the names array must be at least as long as the
     * values array; an empty values array adds no options.
     */
    private void populate(final CharSequence[] names, final CharSequence[] values) {
        final List<Bitmap> icons = (withIcons) ? loadIcons(values) : null;// icons only when requested
        for (int i = 0; i <= values.length - 1; i++) {
            final ChatBubbleOption result = new ChatBubbleOption();
            result.label = names[i].toString();
            result.value = values[i].toString();
            if (icons != null) {
                result.icon = new BitmapDrawable(context.getResources(), icons.get(i));
            }
            add(result);
        }
        select(loadSelectedValue());
    }

    /**
     * Clears the flag on every option that does not match, so a value with no match leaves nothing
     * selected, and options sharing the value are all selected.
     */
    public void select(final String value) {
        for (int outerIndex = 0; outerIndex < size(); outerIndex++) {
            get(outerIndex).selected = get(outerIndex).value.equals(value);
        }
    }

    /**
     * Returns the value field of the first selected option, or an empty string when none is
     * selected.
     */
    public String getSelectedName() {
        for (int outerIndex = 0; outerIndex < size(); outerIndex++) {
            if (get(outerIndex).selected) {
                return get(outerIndex).value;
            }
        }
        return "";
    }

    /**
     * When the stored choice is empty, replaces it with the type's default string resource and
     * also passes that default to a SessionManager setter.
     */
    public String loadSelectedValue() {
        String value = "";
        switch (bubbleType) {
            case (0):
                SessionManager sm = SessionManager.INSTANCE;
                value = sm.getGatewayRaw(context);
                if (value.equals("")) {
                    value = context.getResources().getString(R.string.default_user_chat_bubble_value);
                    sm.setTertiaryValue(value, context);
                }
                break;
            case (1):
                sm = SessionManager.INSTANCE;
                value = sm.getGatewayValue(context);
                if (value.equals("")) {
                    value = context.getResources().getString(R.string.default_friend_chat_bubble_value);
                    sm.setGateway(value, context);
                }
                break;
            default:
                AppLog.debug("ChatBubbles", "Invalid TYPE: " + bubbleType);
                break;
        }
        return value;
    }

    /**
     * Returns the icon of the first option whose label equals the selected label, ignoring case.
     * With nothing selected, the target is empty and matches only an empty label. The result is
     * null when nothing matches or when the list was built without icons.
     */
    public Drawable getSelectedIcon() {
        final String targetValue = getSelectedValue();
        for (int outerIndex = 0; outerIndex < size(); outerIndex++) {
            if (get(outerIndex).label.compareToIgnoreCase(targetValue) == 0) {
                return get(outerIndex).icon;
            }
        }
        return null;
    }

    public void refreshSelection() {
        select(loadSelectedValue());
    }

    private ChatBubbleList(final Context context, int bubbleType, boolean withIcons) {
        this.context = context;
        this.bubbleType = bubbleType;
        this.withIcons = withIcons;
        loadOptions();
    }
}
