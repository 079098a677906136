/*
 * Shows two rows, Wi-Fi/data and cell service, each with a check image, and stores the choice in
 * the session setting for cell-service calling. Tapping a row writes the setting first and then
 * redraws both check images from the stored value, so the screen shows what was saved rather than
 * just the tap.
 */
package com.belrorix.voxox.ui.preferences.call;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.ui.BaseActivity;

/**
 * Chooses how outbound calls are placed: over Wi-Fi/data or through the cell service.
 */
public class CallMethodActivity extends BaseActivity implements View.OnClickListener {

    private ImageView wifiCheckImage;
    private ImageView cellCheckImage;

    /**
     * Exactly one check image is visible. INVISIBLE keeps the hidden image's space, so the rows do
     * not shift.
     */
    private void updateCheckImages() {
        boolean cellService = SessionManager.INSTANCE.isCellServiceCalling();
        wifiCheckImage.setVisibility(cellService ? View.INVISIBLE : View.VISIBLE);
        cellCheckImage.setVisibility(cellService ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Only the cell-service row's id turns cell-service calling on. A tap on the other
        // registered view, the Wi-Fi/data row, turns it off.
        SessionManager.INSTANCE.setCellServiceCalling(view.getId() == R.id.CallMethod_cell_service);
        updateCheckImages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_method);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pref_outbound_call_method));
        }

        wifiCheckImage = findViewById(R.id.CallMethod_wifi_data_check_image);
        cellCheckImage = findViewById(R.id.CallMethod_cell_service_check_image);
        findViewById(R.id.CallMethod_wifi_data).setOnClickListener(this);
        findViewById(R.id.CallMethod_cell_service).setOnClickListener(this);
        updateCheckImages();
    }
}
