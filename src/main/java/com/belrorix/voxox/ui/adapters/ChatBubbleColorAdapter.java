/*
 * Backs a list of chat bubble colour options, each row showing a colour swatch, a label, and a
 * check mark when the option is selected. Rows are recycled through a holder stored in the view
 * tag. refresh rebinds them after the options' selection flags change.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.ChatBubbleList;

public class ChatBubbleColorAdapter extends ArrayAdapter<ChatBubbleList.ChatBubbleOption> {

    LayoutInflater inflater;

    public ChatBubbleColorAdapter(Context context, int resource, ChatBubbleList chatBubbleList) {
        super(context, resource, chatBubbleList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type lets any convertView be reused as a bubble row.
        return 0;
    }

    private View createView() {
        ChatBubbleHolder holder = new ChatBubbleHolder();
        // The holder is attached as the tag so getView can rebind a recycled view without
        // repeating the lookups.
        View view = inflater.inflate(R.layout.chat_bubble_item, null);
        holder.colorView = view.findViewById(R.id.chatBubbleColor);
        holder.nameView = view.findViewById(R.id.chatBubbleName);
        holder.checkView = view.findViewById(R.id.chatBubbleCheck);
        view.setTag(holder);
        return view;
    }

    private void bindRow(ChatBubbleHolder holder, ChatBubbleList.ChatBubbleOption option, int position) {
        holder.nameView.setText(option.label);
        holder.colorView.setBackground(option.icon);
        // Unselected rows get a transparent image instead of being hidden, so the check slot keeps
        // its space.
        if (option.selected) {
            holder.checkView.setImageResource(R.drawable.checkmark);
        } else {
            holder.checkView.setImageResource(android.R.color.transparent);
        }
    }


    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatBubbleList.ChatBubbleOption item = getItem(position);
        // Reuses the recycled row when one is given; only a null convertView costs an inflation.
        View view = convertView;
        if (view == null) {
            view = createView();
        }
        bindRow((ChatBubbleHolder) view.getTag(), item, position);
        return view;
    }


    private class ChatBubbleHolder {
        private TextView colorView;
        private TextView nameView;
        private ImageView checkView;
    }
}
