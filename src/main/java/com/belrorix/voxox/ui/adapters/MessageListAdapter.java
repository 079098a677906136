/*
 * Turns a list of SmsMessage into chat rows for a list view, and reuses each row's inflated views
 * through a MessageViewHolder kept as the view's tag. getView picks the incoming or outgoing half
 * of the row by message direction. It then checks the neighbouring items (isGroupStart,
 * isGroupEnd, isSameDay) to choose the bubble shape, avatar visibility, timestamps and the date
 * divider. Long-pressing a bubble opens an options dialog through MessageLongClickListener, whose
 * actions call MessagesManager and report back through MessageActionListener. The shared options
 * list is rebuilt for every row, so each listener takes its own copy before the next getView call.
 */
package com.belrorix.voxox.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.digi.omni.R;

import app.util2.AppUtils;
import app.util2.ConnectionDetector;
import app.util2.DialogUtils;

import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.BubbleDrawables;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.NotificationsGenerator;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.SmsMessage;
import com.belrorix.voxox.ui.util.ViewUtils;
import com.belrorix.voxox.ui.messages.MessageOptionsDialogFragment;
import com.belrorix.voxox.ui.messages.MessageOptionsDialogFragment.MessageOption;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends ArrayAdapter<SmsMessage> {

    private final LayoutInflater inflater;

    /**
     * Bitmap set on the incoming avatar of every inbound row.
     */
    private final Bitmap placeholderPhoto;

    /**
     * Callbacks to the host screen; onForward receives the value that MessageLongClickListener
     * uses as the message key, which is the message's received time.
     */
    public interface MessageActionListener {
        void onForward(final long messageId);
        void onDelete();
    }

    private final MessageActionListener listener;
    private final FragmentActivity activity;

    /**
     * Scratch list of long-press options. It is cleared and refilled on each getView call, so it
     * is only valid until the row's listener copies it.
     */
    private final List<MessageOption> options = new ArrayList<>(3);

    /**
     * Supplies a different bubble background depending on whether a row starts a group or
     * continues one.
     */
    private final BubbleDrawables bubbleDrawables = new BubbleDrawables();

    /**
     * Outgoing avatar, fetched once per adapter. It may be null, in which case getView hides the
     * outgoing photo entirely.
     */
    private final Bitmap defaultPhoto;

    public MessageListAdapter(final FragmentActivity activity,
                              final int resourceId,
                              final List<SmsMessage> objects,
                              final Bitmap placeholderPhoto,
                              final MessageActionListener listener) {
        super(activity, resourceId, objects);

        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.placeholderPhoto = placeholderPhoto;
        defaultPhoto = AvatarManager.INSTANCE.getMessagingAvatar(AvatarManager.AvatarStyle.WithColor);
        this.listener = listener;
    }

    // A message starts a new group unless the previous one has the same direction and was sent in the same minute.
    private boolean isGroupStart(final SmsMessage message, final int position) {
        boolean groupStart = true;

        final long sendTime = message.getSendTime();
        final Message2.MessageDirection direction = message.getDirection();

        // The first row has no predecessor, and a null predecessor is treated the same way, so
        // both start a new group.
        if (position - 1 >= 0) {
            final SmsMessage prevMessage = getItem(position - 1);
            if (prevMessage != null) {
                if (prevMessage.getDirection() == direction) {
                    if (AppUtils.isSameMinute(sendTime, prevMessage.getSendTime())) {
                        groupStart = false;
                    }
                }
            }
        }

        return groupStart;
    }

    /**
     * Mirror of isGroupStart looking forward: a message ends its group unless the next one has the
     * same direction and AppUtils.isSameMinute matches their send times. For example, two outgoing
     * messages at positions 4 and 5 in the same minute give position 4 start-but-not-end and
     * position 5 end-but-not-start.
     */
    private boolean isGroupEnd(final SmsMessage message, final int position) {
        boolean groupEnd = true;

        final long sendTime = message.getSendTime();
        final Message2.MessageDirection direction = message.getDirection();

        // A next item exists only when the count exceeds position + 1, so the last row always ends
        // its group.
        if (getCount() > position + 1) {
            final SmsMessage nextMessage = getItem(position + 1);
            if (nextMessage != null) {
                if (nextMessage.getDirection() == direction) {
                    if (AppUtils.isSameMinute(sendTime, nextMessage.getSendTime())) {
                        groupEnd = false;
                    }
                }
            }
        }

        return groupEnd;
    }

    /**
     * Captures the message body and key when the row is bound. A recycled row gets a new listener
     * on rebind instead of reusing this one's data.
     */
    public class MessageLongClickListener implements View.OnLongClickListener {

        private final String text;
        private final long messageId;
        private final List<MessageOption> options;

        private final FragmentActivity activity;

        MessageLongClickListener(final FragmentActivity activity,
                                 final SmsMessage message,
                                 final List<MessageOption> options) {
            this.activity = activity;
            this.text = message.getBody();
            // The received time serves as the message identifier for getMessage, deleteMessage and
            // onForward.
            this.messageId = message.getReceivedTime();
            // Copied because the adapter's options list is cleared and refilled when the next row
            // is bound.
            this.options = new ArrayList<>(options);
        }

        private void copyToClipboard() {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData labeledText = android.content.ClipData.newPlainText("Message", text);
            clipboard.setPrimaryClip(labeledText);
        }

        /**
         * Only acts when a network is available; otherwise it shows a toast and leaves the message
         * unchanged.
         */
        private void resendMessage() {
            if (ConnectionDetector.isNetworkConnected(activity)) {
                MessagesManager msgManager = MessagesManager.INSTANCE;
                Message2 message = msgManager.getMessage(messageId);

                // The stored status is set to RETRY by timestamp before the RETRY copy is handed
                // to sendMessage, so the database and the outgoing message agree.
                DatabaseManager.INSTANCE.updateStatusByTimestamp(message.getReceivedTime(),
                        Message2.MessageStatus.RETRY);

                msgManager.sendMessage(message.withStatus(Message2.MessageStatus.RETRY));
            } else {
                DialogUtils.showLongToast(R.string.prompt_no_network_available);
            }
        }

        /**
         * Deletes through MessagesManager first, then tells the host so it can refresh its list.
         */
        private void deleteMessage() {
            MessagesManager.INSTANCE.deleteMessage(messageId);
            if (listener != null) {
                listener.onDelete();
            }
        }

        private void forwardMessage() {
            if (listener != null) {
                listener.onForward(messageId);
            }
        }

        /**
         * Options with no case here do nothing.
         */
        private void handleOption(final MessageOption option) {
            switch (option) {
                case COPY_MESSAGE:
                    copyToClipboard();
                    break;
                case RESEND_MESSAGE:
                    resendMessage();
                    break;
                case DELETE_MESSAGE:
                    deleteMessage();
                    break;
                case FORWARD_MESSAGE:
                    forwardMessage();
                    break;
            }
        }

        /**
         * Returns true in all cases so the long press is consumed. The dialog is not shown while
         * the activity is finishing, but the event is still consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            final DialogFragment dialog = MessageOptionsDialogFragment.newInstance(options, option -> MessageLongClickListener.this.handleOption(option));
            if (!activity.isFinishing()) {
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
            return true;
        }
    }

    /**
     * Returns false for position 0 or a null predecessor, so such rows always show the date
     * divider.
     */
    private boolean isSameDay(SmsMessage message, int position) {
        if (position < 1) {
            return false;
        }

        SmsMessage previous = getItem(position - 1);

        if (null == previous) {
            return false;
        }

        return AppUtils.isSameDay(message.getSendTime(), previous.getSendTime());
    }

    /**
     * Sets both bubbles even though only one is visible, because a recycled row may next be bound
     * to a message of the other direction. topChat is the group-start flag.
     */
    private void applyBubbleBackground(MessageViewHolder holder, boolean topChat) {
        NinePatchDrawable bgRight = bubbleDrawables.getRightBubbleDrawable(topChat);
        NinePatchDrawable bgLeft = bubbleDrawables.getLeftBubbleDrawable(topChat);
        holder.incomingBubble.setBackground(bgLeft);
        holder.outgoingBubble.setBackground(bgRight);
    }

    /**
     * Walks backwards from the newest item and returns the to-address of the first inbound,
     * non-deleted SMS. Returns an empty string when the list is empty or nothing matches.
     */
    public String getLastReceivingNumber() {
        String unformattedNumber = "";
        int count = getCount();
        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                SmsMessage message = getItem(i);
                if ((message != null) && (message.isInbound()) && message.isSms() && !message.isDeleted()) {
                    unformattedNumber = message.getToAddress();
                    break;
                }
            }
        }
        return unformattedNumber;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        final MessageViewHolder holder;

        // The first use of a row inflates the layout and caches every view lookup in the holder.
        // Later reuses read the holder back from the tag.
        if (convertView == null) {

            // Inflated with a null parent, which is what the InflateParams suppression covers.
            convertView = inflater.inflate(R.layout.universal_messages_message_item, null);
            holder = new MessageViewHolder();

            holder.incomingLayout =
                    (LinearLayout) convertView.findViewById(R.id.UniversalMessaging_incoming_message_layout);
            holder.outgoingLayout =
                    (RelativeLayout) convertView.findViewById(R.id.UniversalMessaging_outgoing_message_layout);
            holder.outgoingBubble =
                    (RelativeLayout)convertView.findViewById(R.id.UniversalMessaging_outgoing_chat_bubble);
            holder.incomingBubble =
                    (RelativeLayout)convertView.findViewById(R.id.UniversalMessaging_incoming_chat_bubble);

            holder.inGroupSeparator =
                    (LinearLayout) convertView.findViewById(R.id.UniversalMessaging_in_group_separator);
            holder.outGroupSeparator =
                    (LinearLayout) convertView.findViewById(R.id.UniversalMessaging_out_group_separator);

            holder.outgoingStatus = (TextView) convertView.findViewById(R.id.UniversalMessaging_message_status);
            holder.statusImage = (ImageView)  convertView.findViewById(R.id.UniversalMessage_message_status_image);
            holder.incomingStatus = (TextView) convertView.findViewById(R.id.UniversalMessaging_incoming_message_status);
            holder.incomingBody = (TextView) convertView.findViewById(R.id.UniversalMessaging_incoming_message_body);
            holder.outgoingBody = (TextView) convertView.findViewById(R.id.UniversalMessaging_outgoing_message_body);

            // Automatic linking is switched off here; links are added explicitly by Linkify at the
            // end of getView.
            holder.incomingBody.setAutoLinkMask(0);
            holder.outgoingBody.setAutoLinkMask(0);

            holder.incomingPhoto =
                    (ImageView)convertView.findViewById(R.id.UniversalMessaging_incoming_photo);
            holder.outgoingPhoto =
                    (ImageView)convertView.findViewById(R.id.UniversalMessaging_outgoing_photo);

            holder.dateDivider = convertView.findViewById(R.id.UniversalMessaging_date_divider);
            holder.dateDividerText = (TextView)convertView.findViewById(R.id.UniversalMessaging_date_divider_text);

            convertView.setTag(holder);

        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        SmsMessage message = getItem(position);
        // A null item returns the row without rebinding, so it keeps whatever content it last
        // showed.
        if(message == null) {
            return convertView;
        }

        String body = message.getBody();
        long sendTime = message.getSendTime();
        boolean isGroupStart = isGroupStart(message, position);

        holder.position = position;
        applyBubbleBackground(holder, isGroupStart);

        // DELETE is always offered first. Inbound rows add FORWARD and COPY; failed outgoing rows
        // add RESEND; other outgoing rows add FORWARD and COPY.
        options.clear();
        options.add(MessageOption.DELETE_MESSAGE);

        // The two separators are opposites: inGroupSeparator shows on continuation rows and
        // outGroupSeparator on group-start rows.
        holder.inGroupSeparator.setVisibility(ViewUtils.toVisibleOrGone(!isGroupStart));
        holder.outGroupSeparator.setVisibility(ViewUtils.toVisibleOrGone(isGroupStart));

        // Status views are reset because a recycled row may still carry a failed or pending state
        // from an earlier message.
        holder.outgoingStatus.setVisibility(View.GONE);
        holder.statusImage.setVisibility(View.GONE);
        holder.outgoingStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        if (message.isInbound()) {
            holder.incomingLayout.setVisibility(View.VISIBLE);
            holder.outgoingLayout.setVisibility(View.GONE);

            String timeText = AppUtils.formatTime(message.getSendTime());
            holder.incomingStatus.setText(String.format(" %s", timeText));
            // The time is shown only on the last message of a group.
            holder.incomingStatus.setVisibility(ViewUtils.toVisibleOrGone(isGroupEnd(message, position)));

            holder.incomingPhoto.setImageBitmap(placeholderPhoto);
            // INVISIBLE rather than GONE keeps the avatar's space, so continuation bodies stay
            // aligned with the group's first bubble.
            holder.incomingPhoto.setVisibility(ViewUtils.toVisibleOrInvisible(isGroupStart(message, position)));

            options.add(MessageOption.FORWARD_MESSAGE);
            options.add(MessageOption.COPY_MESSAGE);
            holder.incomingBody.setVisibility(View.VISIBLE);
            holder.incomingBody.setText(body);
            holder.incomingBubble.setOnLongClickListener(new MessageLongClickListener(activity, message, options));

            // Displaying a new inbound message marks its whole thread as read locally. The
            // notification is refreshed only when markThreadRead reports a change.
            if (message.isNew()) {
                boolean marked = MessagesManager.INSTANCE.markThreadRead(
                        message.getSubject(),
                        message.getCategory(),
                        Message2.MessageStatus.READ_LOCALLY);

                if (marked) {
                    NotificationsGenerator generator = new NotificationsGenerator();
                    generator.updateMessageNotification();
                }
            }

        } else {
            holder.incomingLayout.setVisibility(View.GONE);
            holder.outgoingLayout.setVisibility(View.VISIBLE);

            holder.outgoingPhoto.setImageBitmap(defaultPhoto);

            // With no avatar the photo is removed entirely; otherwise it follows the same
            // group-start rule as incoming rows.
            if (defaultPhoto == null) {
                holder.outgoingPhoto.setVisibility(View.GONE);
            } else {
                holder.outgoingPhoto.setVisibility(ViewUtils.toVisibleOrInvisible(isGroupStart(message, position)));
            }

            holder.outgoingBody.setVisibility(View.VISIBLE);
            holder.outgoingBody.setText(body);
            if (message.isFailed()) {
                options.add(MessageOption.RESEND_MESSAGE);
            } else {
                options.add(MessageOption.FORWARD_MESSAGE);
                options.add(MessageOption.COPY_MESSAGE);
            }

            holder.outgoingBubble.setOnLongClickListener(new MessageLongClickListener(activity,
                    message, options));

            // Sent messages show the time only at the group end. Failed messages show the status
            // text, the time and the status image. Uploading and pending messages show the status
            // text alone. Any other state keeps the status hidden from the earlier reset.
            if (message.isSent()) {
                String timeText = AppUtils.formatTime(sendTime);
                holder.outgoingStatus.setVisibility(ViewUtils.toVisibleOrGone(isGroupEnd(message, position)));
                holder.outgoingStatus.setText(String.format(" %s", timeText));
            } else if (message.isFailed()) {
                holder.outgoingStatus.setVisibility(View.VISIBLE);
                String text = String.format("%s %s", message.getStatusText(), AppUtils.formatTime(message.getSendTime()));
                holder.outgoingStatus.setText(text);
                holder.statusImage.setVisibility(View.VISIBLE);
            } else if (message.isUploading()) {
                holder.outgoingStatus.setVisibility(View.VISIBLE);
                String text = message.getStatusText();
                holder.outgoingStatus.setText(text);
            } else if (message.isPending()) {
                holder.outgoingStatus.setVisibility(View.VISIBLE);
                String text = message.getStatusText();
                holder.outgoingStatus.setText(text);
            }
        }

        // The divider appears on the first row and wherever the day changes from the previous row,
        // using the current message's send time.
        if (isSameDay(message, position)) {
            holder.dateDivider.setVisibility(View.GONE);
        } else {
            holder.dateDivider.setVisibility(View.VISIBLE);
            holder.dateDividerText.setText(AppUtils.formatDateDivider(sendTime));
        }

        // Both bodies are linkified even though one half of the row is hidden; the hidden body
        // still holds text from an earlier bind.
        Linkify.addLinks(holder.incomingBody, Linkify.ALL);
        Linkify.addLinks(holder.outgoingBody, Linkify.ALL);

        return convertView;
    }

    public static class MessageViewHolder {
        LinearLayout incomingLayout;
        RelativeLayout outgoingLayout;
        RelativeLayout outgoingBubble, incomingBubble;
        TextView outgoingStatus;
        TextView incomingStatus;
        TextView incomingBody, outgoingBody;
        ImageView incomingPhoto, outgoingPhoto, statusImage;
        LinearLayout inGroupSeparator, outGroupSeparator;
        View dateDivider;
        TextView dateDividerText;
        /**
         * Set by getView to the index last bound to this row.
         */
        public int position;
    }

}
