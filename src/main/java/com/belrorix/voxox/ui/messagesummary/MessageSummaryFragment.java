package com.belrorix.voxox.ui.messagesummary;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.ui.messages.UniversalMessagingActivity;

import java.util.List;

import app.util2.PhoneNumberHelper;

/**
 * The Messages tab: the latest message of each conversation; a tap opens the conversation.
 */
public class MessageSummaryFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseManager.INSTANCE.addListener(CallsListener.INSTANCE);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CallsListener.INSTANCE.getConversations().observe(getViewLifecycleOwner(), this::showConversations);
        CallsListener.INSTANCE.onDataChanged();
    }

    @Override
    public void onDestroy() {
        DatabaseManager.INSTANCE.removeListener(CallsListener.INSTANCE);
        super.onDestroy();
    }

    private void showConversations(List<Message2> conversations) {
        setListAdapter(new ArrayAdapter<Message2>(requireContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, conversations) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Message2 message = getItem(position);
                String address = message.getDisplayAddress();
                PhoneNumber phoneNumber = CallData.INSTANCE.findPhoneNumber(address);
                ((TextView) row.findViewById(android.R.id.text1)).setText(!TextUtils.isEmpty(phoneNumber.getName())
                        ? phoneNumber.getName()
                        : PhoneNumberHelper.formatForDisplay(address));
                ((TextView) row.findViewById(android.R.id.text2)).setText(message.getBody());
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        Intent intent = new Intent(getActivity(), UniversalMessagingActivity.class);
        intent.putExtra("ContactPhoneNumber", ((Message2) list.getItemAtPosition(position)).getDisplayAddress());
        startActivity(intent);
    }
}
