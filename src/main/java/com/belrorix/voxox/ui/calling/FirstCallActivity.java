package com.belrorix.voxox.ui.calling;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.sip.SipCallsStateMachine;

import app.util2.DialogUtils;

public class FirstCallActivity extends AppCompatActivity
        implements View.OnClickListener {

    private ImageView wifiCheckImage;
    private ImageView cellCheckImage;

    private void onCloseClicked() {
        SessionManager.INSTANCE.dismissFirstCallPrompt(this);
        finish();
    }

    private void onSubmitClicked() {
        SessionManager sessionManager = SessionManager.INSTANCE;
        if (sessionManager.isCellServiceCalling()) {
            String mobilePhone = sessionManager.getMobileNumber();
            if (TextUtils.isEmpty(mobilePhone)) {
                SipCallsStateMachine.INSTANCE.openNumberRetrieval(this);
            } else {
                String message = sessionManager.getCallConfirmationMessage(this);
                DialogUtils.createAlertDialog(this,
                        -1,
                        message,
                        R.string.action_call,
                        R.string.action_cancel,
                        this::onConfirmDialogClick, null);
            }
        } else {
            SipCallsStateMachine.INSTANCE.redialLast(this);
        }
    }

    private void onConfirmDialogClick(DialogInterface dialogInterface, int which) {
        SipCallsStateMachine.INSTANCE.redialLast(this);
    }

    private void onSubmitButtonClick(View view) {
        onSubmitClicked();
    }

    private void onCloseButtonClick(View view) {
        onCloseClicked();
    }

    private void updateCheckImages() {
        SessionManager sessionManager = SessionManager.INSTANCE;
        if (sessionManager.isCellServiceCalling()) {
            wifiCheckImage.setVisibility(View.INVISIBLE);
            cellCheckImage.setVisibility(View.VISIBLE);
        } else {
            wifiCheckImage.setVisibility(View.VISIBLE);
            cellCheckImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.CallMethod_wifi_data:
                SessionManager.INSTANCE.setCellServiceCalling(false);
                break;
            case R.id.CallMethod_cell_service:
                SessionManager.INSTANCE.setCellServiceCalling(true);
                break;
        }
        updateCheckImages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_call);

        // Initialize UI
        wifiCheckImage = (ImageView) findViewById(R.id.CallMethod_wifi_data_check_image);
        cellCheckImage = (ImageView) findViewById(R.id.CallMethod_cell_service_check_image);
        findViewById(R.id.CallMethod_wifi_data).setOnClickListener(this);
        findViewById(R.id.CallMethod_cell_service).setOnClickListener(this);
        findViewById(R.id.FirstCall_submit_button).setOnClickListener(this::onSubmitButtonClick);
        findViewById(R.id.FirstCall_close).setOnClickListener(this::onCloseButtonClick);

        TextView first_call_title = (TextView) findViewById(R.id.FirstCall_title);
        String app_name = getString(R.string.application_name);
        String message = getString(R.string.title_first_call, app_name);
        first_call_title.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCheckImages();
    }

}
