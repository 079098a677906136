package com.belrorix.voxox.ui.calling;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.ui.preferences.call.CountrySelectionActivity;

import app.util2.AppLog;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;

public class MobileNumberRetrievalActivity extends AppCompatActivity {
    private static final String TAG = MobileNumberRetrievalActivity.class.getSimpleName();

    private ImageButton countryFlagButton;
    private String selectedCountry;
    private boolean countryPickerOpen;

    private final TextView.OnEditorActionListener editorActionListener = this::onEditorAction;

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean processed = false;
        if (actionId == EditorInfo.IME_NULL || EditorInfo.IME_ACTION_DONE == actionId) {
            saveMobileNumber();
            processed = true;
        }
        return processed;
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onSaveClicked(View v) {
        saveMobileNumber();
    }

    private void saveMobileNumber() {
        EditText numberEditText = findViewById(R.id.MobileNumberRetrieval_mobile_number);
        String number = numberEditText.getText().toString();
        if (!TextUtils.isEmpty(number)) {
            String e164 = PhoneNumberHelper.toE164(number, selectedCountry.toUpperCase());
            AppLog.debug(TAG, "saveUserMobileNumber() : number = " + number + ", e164 = " + e164);

            if (!TextUtils.isEmpty(e164)) {
                SessionManager sessionManager = SessionManager.INSTANCE;
                sessionManager.setMobileNumber(e164);
                finish();
            } else {
                DialogUtils.showLongToast(R.string.error_invalid_phone_number);
            }
        }
    }

    private final View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!countryPickerOpen) {
                countryPickerOpen = true;
                Intent i = new Intent(MobileNumberRetrievalActivity.this, CountrySelectionActivity.class);
                i.putExtra("TITLE", getString(R.string.info_country_code_lower));
                i.putExtra("SELECTED_COUNTRY", selectedCountry);
                startActivityForResult(i, 1001);
            }
        }
    };

    private void showCountryFlag(String countryIso) {
        String key = "country_flag_" + countryIso;
        String name = key.toLowerCase();
        int countryFlag = getResources().getIdentifier(name,
                "drawable", getPackageName());
        countryFlagButton.setImageResource(countryFlag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((1001 == requestCode && -1 == resultCode)) {
            if (data != null) {
                selectedCountry = data.getStringExtra("SELECTED_COUNTRY");
                // clear previous value
                EditText numberEditText = findViewById(R.id.MobileNumberRetrieval_mobile_number);
                numberEditText.setText(null);
                showCountryFlag(selectedCountry);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_number_retrieval);

        // Initialize UI
        EditText numberEditText = findViewById(R.id.MobileNumberRetrieval_mobile_number);
        numberEditText.setOnEditorActionListener(editorActionListener);
        findViewById(R.id.MobileNumberRetrieval_close).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.MobileNumberRetrieval_save_mobile_number).setOnClickListener(this::onSaveClicked);
        countryFlagButton = findViewById(R.id.MobileNumberRetrieval_country_flag);
        countryFlagButton.setOnClickListener(countryClickListener);
        SessionManager sessionManager = SessionManager.INSTANCE;
        String mobileNumber = sessionManager.getMobileNumber();
        if (!TextUtils.isEmpty(mobileNumber)) {
            numberEditText.setText(mobileNumber);
            selectedCountry = PhoneNumberHelper.getRegionForNumber(mobileNumber, sessionManager.getSessionPhone());
        } else {
            selectedCountry = sessionManager.getSessionPhone();
        }
        showCountryFlag(selectedCountry);
        AppUtils.focusAndShowKeyboard(numberEditText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clear country picker state
        countryPickerOpen = false;
    }

}
