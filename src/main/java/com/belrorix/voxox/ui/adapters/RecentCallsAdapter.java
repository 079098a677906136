/*
 * Binds call records to recycled rows through a view holder, shows the avatar through the
 * fragment's image loader and bolds the fragment's current search text within the name. The
 * fragment is both click and long-click listener for every row and gets the record behind a row
 * back with getRecord. The holder is kept as the row's tag and its record is replaced on each
 * bind.
 */
package com.belrorix.voxox.ui.adapters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util2.AppUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.CallRecord;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.ui.calldetails.RecentCallsFragment;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the call history: avatar, name (the searched text in bold), call type and duration, date and
 * type icon. Taps and long presses on a row go to the fragment.
 */
public class RecentCallsAdapter extends ArrayAdapter<CallRecord> {

    private final RecentCallsFragment fragment;
    private final LayoutInflater inflater;
    private final int resource;

    /**
     * Row views are found once per inflated row; record is the call shown in the row at this
     * moment.
     */
    static class RecentCallHolder {
        ImageView avatarView;
        TextView nameView;
        TextView subtitleView;
        TextView dateView;
        ImageView typeView;
        CallRecord record;
    }

    public RecentCallsAdapter(RecentCallsFragment fragment, int resource, List<CallRecord> records) {
        super(fragment.requireContext(), resource, records);
        this.fragment = fragment;
        this.resource = resource;
        this.inflater = LayoutInflater.from(fragment.requireContext());
    }

    /**
     * Works only on views made by this adapter, where the tag is a holder; it returns the record
     * from the row's latest bind.
     */
    public CallRecord getRecord(View v) {
        return ((RecentCallHolder) v.getTag()).record;
    }

    /**
     * Matching ignores case and bolds only the first occurrence. For "Anna Smith" with search
     * "smi", start is 5 and characters 5 to 8 ("Smi") turn bold.
     */
    private CharSequence highlight(String text, String search) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(search)) {
            return text;
        }
        final int start = text.toLowerCase(Locale.getDefault()).indexOf(search.toLowerCase(Locale.getDefault()));
        if (start < 0) {
            return text;
        }
        final SpannableString result = new SpannableString(text);
        result.setSpan(new StyleSpan(Typeface.BOLD), start, start + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        RecentCallHolder holder;
        if (view == null) {
            view = inflater.inflate(resource, parent, false);
            holder = new RecentCallHolder();
            holder.avatarView = view.findViewById(R.id.RecentCalls_avatar);
            holder.nameView = view.findViewById(R.id.RecentCalls_name);
            holder.subtitleView = view.findViewById(R.id.RecentCalls_subtitle);
            holder.dateView = view.findViewById(R.id.RecentCalls_date);
            holder.typeView = view.findViewById(R.id.RecentCalls_type_icon);
            view.setTag(holder);
            // Listeners are set once when a row is inflated; recycled rows keep them.
            view.setOnClickListener(fragment);
            view.setOnLongClickListener(fragment);
        } else {
            holder = (RecentCallHolder) view.getTag();
        }

        final CallRecord record = getItem(position);
        // Stored so that getRecord can map a tapped row back to its call.
        holder.record = record;

        holder.nameView.setText(highlight(record.getDisplayName(), fragment.getSearchText()));
        // Missed calls are shown in red; any other record takes the subtitle's current color,
        // which this method never changes.
        holder.nameView.setTextColor(record.isCall() && record.isMissed()
                ? ContextCompat.getColor(getContext(), R.color.red) : holder.subtitleView.getCurrentTextColor());
        holder.subtitleView.setText(record.getSubtitle(getContext()));
        holder.dateView.setText(AppUtils.formatCallDetailDate(record.getServerTimestamp()));

        final int iconResId = record.getIconResId();
        // An icon id of 0 means no icon; INVISIBLE rather than GONE keeps the row's layout the
        // same width.
        if (iconResId != 0) {
            holder.typeView.setImageResource(iconResId);
            holder.typeView.setVisibility(View.VISIBLE);
        } else {
            holder.typeView.setVisibility(View.INVISIBLE);
        }

        final PhoneNumber phoneNumber = record.getPhoneNumber();
        // A record with no phone number passes null to the loader.
        fragment.getImageLoader().loadImage(phoneNumber == null ? null : phoneNumber.getNumber(), holder.avatarView);
        return view;
    }
}
