package com.belrorix.voxox.ui.calling;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.digi.omni.R;
import app.util2.AppUtils;
import com.belrorix.voxox.ui.adapters.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

public class DeclineCallWithMessageDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private final List<String> messages = new ArrayList<>();
    private ListView listView;
    private InCallCard messageSelectedListener;

    static DeclineCallWithMessageDialog newInstance() {
        final DeclineCallWithMessageDialog declineCallWithMessageDialog = new DeclineCallWithMessageDialog();
        return declineCallWithMessageDialog;
    }

    private void setFullScreenLayout() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (AppUtils.isKeyguardLocked()) {
                // Use the display size so the dialog covers the entire locked screen
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                dialog.getWindow().setLayout(width, height);
            } else {
                // Unlocked screen, use standard layout full-screen
                dialog.getWindow().setLayout(-1, -1);
            }
        }
    }

    public void setOnMessageSelectedListener(InCallCard listener) {
        messageSelectedListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MessageAdapter messageAdapter = new MessageAdapter(getActivity(), messages);
        listView.setAdapter(messageAdapter);
        listView.setOnItemClickListener(this);
        setFullScreenLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog);
        messages.add(getString(R.string.menu_incall_answer_with_message_busy));
        messages.add(getString(R.string.menu_incall_answer_with_message_meeting));
        messages.add(getString(R.string.menu_incall_answer_with_message_cant_talk));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        messageSelectedListener.dispatchChoice(position);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.dialog_decline_call_with_message, container);
        listView = (ListView) layout.findViewById(R.id.DeclineCallWithMessage_list);
        listView.setOnItemClickListener(this);
        layout.findViewById(R.id.DeclineCallWithMessage_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return layout;
    }
}
