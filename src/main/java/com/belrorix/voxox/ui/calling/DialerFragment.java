/*
 * Runs a phone keypad screen: digits typed, pasted or passed in through a tel: intent land in
 * numberInput, which is reformatted for the selected country, and the screen shows a call rate, an
 * extension name or a country flag before handing the number to SipCallsStateMachine. Every keypad
 * press goes through sendKeyPress, then updateRateDisplay decides whether the text is a valid
 * number for countryCode, and only then lookupNumberRate reads a cached rate or schedules
 * background work to fetch one. countryCode, dialingCode, rateRefreshSkipped and the pending
 * fields are shared state: onActivityResult fills pendingNumber, pendingCountry and the country
 * fields, and onResume applies and clears them. onCreateView must bind the views before onResume
 * touches them, and the rate receiver is registered in onResume and removed in onPause.
 */
package com.belrorix.voxox.ui.calling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CountryConfig;
import com.belrorix.voxox.internal.FeatureFlags;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.datatypes.ContactEntry;
import com.belrorix.voxox.internal.datatypes.DestinationRate;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.PhoneNumberInfo;
import com.belrorix.voxox.receivers.CallIntentReceiver;
import com.belrorix.voxox.sip.SipCallsStateMachine;
import com.belrorix.voxox.ui.VoxoxTabsActivity;
import com.belrorix.voxox.ui.contacts.CallerIdDialogFragment;
import com.belrorix.voxox.ui.contacts.ContactsListActivity;
import com.belrorix.voxox.ui.contacts.ContactsListParentFragment;
import com.belrorix.voxox.ui.preferences.call.CallSetupActivity;
import com.belrorix.voxox.ui.preferences.call.CountrySelectionActivity;
import com.belrorix.voxox.utils.sip.Dialpad;
import com.belrorix.voxox.utils.sip.DialpadFeedback;
import com.belrorix.voxox.utils.sip.DigitsEditText;
import com.belrorix.voxox.workers.WorkScheduler;

import app.util2.AppLog;
import app.util2.BuildInfo;
import app.util2.ContactIntents;
import app.util2.DialogUtils;
import app.util2.MixpanelTracker;
import app.util2.PhoneNumberFormattingWatcher;
import app.util2.PhoneNumberHelper;

import java.util.ArrayList;

public class DialerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        Dialpad.DialKeyListener, TextWatcher, View.OnKeyListener, VoxoxTabsActivity.TabSelectionListener,
        CallerIdDialogFragment.OnUserSelectCallerIdListener {

    private static final String TAG = "DialerFragmentActivity";

    /**
     * Static, so it outlives fragment instances. onResume compares the session phone with it to
     * decide whether to clear the number, reset to the home country and read the launch intent. A
     * new instance still takes that branch because its countryCode starts null.
     */
    private static String lastSipUser;

    /**
     * Drives setDisplayMode, which chooses whether the rate text and the flag are visible. None
     * and FreeVoiceCall also call cancelRateWork.
     */
    private enum DisplayMode {None, FreeVoiceCall, CountryCallRate, Extension}

    private TextView callerIdText;
    private TextView callMethodText;
    private TextView callRateText;
    private DigitsEditText numberInput;
    private ImageButton countryFlag;

    /**
     * Keeps the number last copied through the long-press dialog, already formatted for display.
     * rateType is FreeVoiceCall if the rate text was visible at copy time and CountryCallRate
     * otherwise. It starts as None with a null number.
     */
    private static class CopiedNumber {
        String number;
        DisplayMode rateType;

        private CopiedNumber() {
            rateType = DisplayMode.None;
        }
    }

    private final CopiedNumber copiedNumber = new CopiedNumber();
    /**
     * The formatting watcher currently on numberInput. It is kept so updatePhoneNumberWatcher can
     * remove it before adding one for a new country; otherwise two formatters would both rewrite
     * the text.
     */
    private TextWatcher phoneNumberWatcher;
    /**
     * Region code used for validation, E.164 conversion and the flag drawable. It is upper-cased
     * before each PhoneNumberHelper call and lower-cased for the drawable name.
     */
    private String countryCode;
    /**
     * Prefix that withDialingCode puts in front of numbers that do not start with '+'.
     */
    private String dialingCode;
    /**
     * While true, setCountryCode and the empty-number branch of updateRateDisplay leave the flag
     * and formatter unchanged. onResume sets it after applying a manually picked country.
     * resetToHomeCountry and the pending-number branch of onResume clear it.
     */
    private boolean rateRefreshSkipped;
    /**
     * onResume clears it, so a second tap made before the picker returns does not open a second
     * picker.
     */
    private boolean countrySelectionPending; //this flag gets set when the user taps the country flag button
    private String pendingCountry; //this gets set based on the results of CountrySelectionActivity when the flag button was pressed
    /**
     * Null until onCreateOptionsMenu runs, which is why most callers check it first.
     */
    private MenuItem addContactItem;
    private String pendingNumber; //this gets set based on the results of ContactsListActivity

    /**
     * Created once in onAttach and reused if the fragment is attached again. It is started in
     * onResume and stopped in onPause.
     */
    private DialpadFeedback dialpadFeedback;

    /**
     * Buttons that setupNumberInput gives long-click handling. onLongClick maps button0 to '+' and
     * treats button1 specially.
     */
    private final int[] digitButtonIds =
            {
                    R.id.button0,
                    R.id.button1,
            };


    /**
     * Saved in onAttach so onResume and onPause can reach LocalBroadcastManager with the same
     * context.
     */
    private Context context;

    /**
     * Registered only while the fragment is resumed. When a rate update finishes it repeats the
     * lookup with forceRefresh false, so it only reads the newly cached rates and never schedules
     * another request.
     */
    private final BroadcastReceiver rateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.belrorix.voxox.internal.DatabaseManager.CONTACTS_RATES_UPDATE_COMPLETE".equals(action)) {
                lookupNumberRate(false);
            }
        }
    };


    /**
     * Handles numbers that belong to a known Android contact. The number is checked against the
     * session country from getSessionPhone, not the selected countryCode. The cached rate is keyed
     * by the last nine digits. A cached hit is shown, and with forceRefresh it is refreshed only
     * if expired. A miss with forceRefresh always asks for fresh rates and clears the text
     * meanwhile.
     */
    private void refreshRatesForNumber(PhoneNumber phone, boolean forceRefresh) {
        String number = phone.getNumber();
        if (PhoneNumberHelper.isValidInCountry(number, SessionManager.INSTANCE.getSessionPhone().toUpperCase())) {
            String lastNine = PhoneNumberHelper.lastNineDigits(phone.getNumber());
            DestinationRate rate = DatabaseManager.INSTANCE.getCallRate(lastNine);
            if (rate != null) {
                ArrayList<DestinationRate> rates = new ArrayList<>();
                rates.add(rate);
                showMatchedRate(rates);

                if (forceRefresh) {
                    refreshRates(phone, false);
                }
            } else {
                if (forceRefresh) {
                    refreshRates(phone, true);
                }
                setCallRateText("");
            }
        } else {
            setCallRateText("");
        }
    }

    /**
     * A refresh is requested when forced, or when CallData holds a rate for the last nine digits
     * that has expired. Example: forceOpenPhase false and no rate gives refreshRequired false, so
     * only the debug line runs.
     */
    private void refreshRates(PhoneNumber phoneNumber, boolean forceOpenPhase) {
        String lastNine = PhoneNumberHelper.lastNineDigits(phoneNumber.getNumber());
        DestinationRate rate = CallData.INSTANCE.getAccount(lastNine);
        boolean refreshRequired = forceOpenPhase || (rate != null && rate.isExpired());
        if (refreshRequired) {
            // Rates are requested for the whole Android contact by its id, not for a single
            // number.
            CallData.INSTANCE.updatePhoneRates(VoxoxApp.getInstance(), phoneNumber.getAndroidId());
        } else {
            AppLog.debug(TAG, "refreshRates() : NOT required");

        }
    }

    /**
     * Always switches to CountryCallRate after setting the text, so an empty string hides the rate
     * text but keeps the flag visible.
     */
    private void setCallRateText(String text) {
        callRateText.setText(text);
        setDisplayMode(DisplayMode.CountryCallRate);
    }

    /**
     * Runs each time the keypad tab becomes visible, so the disclaimer can appear repeatedly while
     * the flag is set.
     */
    private void updateActionBar(FragmentActivity activity) {
        if (FeatureFlags.INSTANCE.isHandlerBypassed()) {
            DialogUtils.showEmergencyDisclaimer(activity);
        }
    }


    /**
     * Reads the host activity's launch intent. It assumes getActivity() is non-null, since its
     * callers run from onResume. CALL and CALL_BUTTON intents fill in the number and dial it. DIAL
     * and VIEW intents only fill in the number. Any other scheme or action is ignored.
     */
    private void handleCallIntent() {
        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();
        if (intent != null) {
            AppLog.debug(TAG, "handleActionCallIntent(): intent: " + intent);
            if ("tel".equals(intent.getScheme())) {
                // Intent.getScheme comes from the intent's data, so a "tel" scheme means getData()
                // is non-null here.
                String number = intent.getData().getSchemeSpecificPart();
                if (Intent.ACTION_CALL.equals(intent.getAction()) || Intent.ACTION_CALL_BUTTON.equals(intent.getAction())) {
                    CallIntentReceiver.noOp();

                    // Only place the call if the intent hasn't been executed yet
                    boolean consumed = intent.getBooleanExtra("consumedNumber", false);
                    if (!consumed) {
                        setNumberText(number, false);
                        // The flag is written to the same Intent object the activity keeps, so the
                        // later onResume calls that run this method again do not dial a second
                        // time.
                        intent.putExtra("consumedNumber", true);
                        AppLog.debug(TAG, "handleActionCallIntent(): placeCall with number = >" + number + "<");
                        placeCall();
                    }
                } else if (Intent.ACTION_DIAL.equals(intent.getAction())
                        || Intent.ACTION_VIEW.equals(intent.getAction())) {
                    setNumberText(number, false);
                }
            }
        }
    }


    /**
     * Returns true only when the entered text is at least 5 characters long and valid in
     * countryCode; callers then run lookupNumberRate. The length counts formatting characters, so
     * "555 1" already passes the length test. In the true case the add-contact action is shown
     * only for numbers with no Android contact (androidId not above 0).
     */
    private boolean updateRateDisplay() {
        if (numberInput != null && !TextUtils.isEmpty(countryCode)) {
            String phoneNumber = getEnteredNumber();
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 5
                    && PhoneNumberHelper.isValidInCountry(phoneNumber, countryCode.toUpperCase())) {
                PhoneNumber phone = CallData.INSTANCE.findPhoneNumber(phoneNumber);
                if (phone.getAndroidId() > 0) {
                    if (addContactItem != null)
                        addContactItem.setVisible(false);
                } else {
                    if (addContactItem != null)
                        addContactItem.setVisible(true);
                }

                return true;
            }

            // An emptied field puts back the selected country's flag, unless a manual pick is in
            // force, and clears the rate.
            if (TextUtils.isEmpty(phoneNumber)) {
                if (!rateRefreshSkipped) {
                    setCountryFlag(countryCode);
                }
                setCallRateText("");
            }

            if (addContactItem != null)
                addContactItem.setVisible(false);

            // Short or invalid entries are checked as internal extensions. A match shows "First
            // Last - Ext" and hides the flag; anything else clears the text and returns to the
            // rate layout.
            if (DatabaseManager.INSTANCE.isExtension(phoneNumber)) {
                ContactEntry ce = DatabaseManager.INSTANCE.getExtension(phoneNumber);
                String extensionText = ce.getFirstName() + " " + ce.getLastName() + " - Ext";
                setExtensionText(extensionText);
                setDisplayMode(DisplayMode.Extension);
            } else {
                setExtensionText("");
                setDisplayMode(DisplayMode.CountryCallRate);
            }
        }

        return false;
    }

    /**
     * Three paths. A number owned by an Android contact goes to refreshRatesForNumber. A string
     * that CallData knows as a contact name only refreshes the display. Anything else is converted
     * to E.164 in countryCode, looked up in the contacts observer's rate cache, and, if missing
     * and forced, fetched by scheduled background work.
     */
    private void lookupNumberRate(boolean forceRefresh) {
        if (numberInput != null) {
            String phoneNumber = getEnteredNumber();
            CallData helper = CallData.INSTANCE;
            PhoneNumber phone = helper.findPhoneNumber(phoneNumber);
            if (phone != null && phone.getAndroidId() > 0) {
                refreshRatesForNumber(phone, forceRefresh);
            } else {
                setCallRateText("");
                if (helper.hasContactNamed(PhoneNumberHelper.stripToPlusAndDigits(phoneNumber))) {
                    updateRateDisplay();
                } else {


                    // An empty E.164 result means the number could not be converted in this
                    // country, and then no rate is shown or requested.
                    String e164PhoneNumber = PhoneNumberHelper.toE164(phoneNumber, countryCode.toUpperCase());
                    if (!TextUtils.isEmpty(e164PhoneNumber)) {
                        DestinationRate rate = VoxoxApp.getInstance().getContactsObserver().getRate(e164PhoneNumber);
                        if (rate != null) {
                            ArrayList<DestinationRate> rates = new ArrayList<>();
                            rates.add(rate);
                            showMatchedRate(rates);
                        } else if (forceRefresh) {
                            // The worker receives the E.164 number under the key "phoneNumber".
                            Data.Builder b = new Data.Builder();
                            b.putString("phoneNumber", e164PhoneNumber);
                            Data request = b.build();
                            WorkScheduler.INSTANCE.scheduleGetRateByPhoneNumber(request);
                        }
                    }
                }
            }
        }
    }

    /**
     * DialerKeyListener limits typed input to dialable characters, and the fragment registers
     * itself as a TextWatcher. The closing afterTextChanged call applies the hide-cursor rule to
     * whatever text is already there.
     */
    private void setupNumberInput(View view) {
        for (int digitButtonId : digitButtonIds) {
            bindDigitButton(view, digitButtonId, true);
        }
        numberInput.setOnClickListener(this);

        numberInput.setKeyListener(DialerKeyListener.getInstance());
        numberInput.addTextChangedListener(this);
        numberInput.setCursorVisible(false);

        afterTextChanged(numberInput.getText());
    }


    /**
     * The text still contains the formatter's separators; callers strip digits or convert to E.164
     * when they need a clean number.
     */
    private String getEnteredNumber() {
        return numberInput.getText().toString().trim();
    }

    /**
     * With doLongClick true only the long-click listener is attached. A missing button is logged
     * and skipped instead of failing.
     */
    private void bindDigitButton(View view, int dialpadButtonId, boolean doLongClick) {
        ImageButton v = (ImageButton) view.findViewById(dialpadButtonId);
        if (v == null) {
            AppLog.warn(TAG, "Not found button " + dialpadButtonId);
            return;
        }
        if (doLongClick) {
            v.setOnLongClickListener(this);
        } else {
            v.setOnClickListener(this);
        }
    }

    /**
     * Schedules the batch rate work through WorkScheduler; setDisplayMode calls it for the None
     * and FreeVoiceCall modes.
     */
    private void cancelRateWork() {
        WorkScheduler.INSTANCE.scheduleGetRateBatch();
    }

    /**
     * getActivity() is usable once super.onAttach has run, which the DialpadFeedback constructor
     * relies on.
     */
    @Override
    public void onAttach(Context con) {
        super.onAttach(con);
        this.context = con;
        if (dialpadFeedback == null) {
            dialpadFeedback = new DialpadFeedback(this.getActivity(), false);
        }

    }

    private void sendBackspace() {
        sendKeyPress(KeyEvent.KEYCODE_DEL);
    }

    /**
     * Feeds a synthetic key-down into numberInput, so the key listener and the formatting watcher
     * handle it like a hardware key. Each press that leaves a valid number of at least 5
     * characters forces a rate lookup. Example: the fifth digit of a valid number triggers the
     * first lookup, and every later key triggers another.
     */
    private void sendKeyPress(final int keyCode) {
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        numberInput.onKeyDown(keyCode, keyEvent);
        if (updateRateDisplay())
            lookupNumberRate(true);
    }

    /**
     * With an empty field the first press fills in SessionManager's last subscriber number instead
     * of calling, and a second press dials it. If that stored number is empty, nothing happens.
     */
    private void onCallButtonClick(View view) {
        if (TextUtils.isEmpty(getEnteredNumber()))
            setNumberAndLookup(SessionManager.INSTANCE.getLastSubscriberNumber(getActivity()), false);
        else
            placeCall();
    }

    /**
     * Opens the caller-ID picker for the current digits; the choice comes back through
     * onCallerIdSelected.
     */
    private boolean onCallButtonLongClick(View view) {
        showContactDialog(getEnteredNumber());
        return true;
    }

    private void onDeleteClick(View view) {
        sendBackspace();
    }

    /**
     * A null context, when the fragment is detached, makes the header tap do nothing.
     */
    private void onCallSetupClick(View view) {
        Context ctx = this.getContext();
        if (ctx != null) {
            Intent callSettingSintent = new Intent(ctx, CallSetupActivity.class);
            ctx.startActivity(callSettingSintent);
        }
    }

    /**
     * Anything from the first ',' or '#' onward is dropped before dialing. Example: "5551234,,#99"
     * becomes "5551234", and "#12" becomes "". After that, a contact name is dialed as is.
     * Otherwise the E.164 form in countryCode is tried first, then the dialing-code prefix if the
     * country config enables it, then the raw text.
     */
    private void placeCall() {
        String phoneNumber = getEnteredNumber();
        phoneNumber = phoneNumber.split("[,#]", 2)[0];

        if ((CallData.INSTANCE).hasContactNamed(phoneNumber)) {
            placeCallTo(phoneNumber);
        } else {
            String e164PhoneNumber = PhoneNumberHelper.toE164(phoneNumber, countryCode.toUpperCase());
            if (!TextUtils.isEmpty(e164PhoneNumber)) {
                AppLog.debug(TAG, "placeCall() : e164PhoneNumber = " + e164PhoneNumber);
                placeCallTo(e164PhoneNumber);

            } else if (CountryConfig.INSTANCE.isDialingCodePrefixEnabled()) {
                // Either the manual country code or subscriber's country code

                phoneNumber = withDialingCode(phoneNumber);

                AppLog.debug(TAG, "placeCall() : phoneNumber = " + phoneNumber);
                placeCallTo(phoneNumber);
            } else {
                // Just use the existing number to place the call.
                AppLog.debug(TAG, "placeCall() : phoneNumber = " + phoneNumber);
                placeCallTo(phoneNumber);

            }
        }
    }


    /**
     * Example: if dialingCode were "44", "2071234567" would become "442071234567", while
     * "+12025550100" would be returned unchanged.
     */
    private String withDialingCode(String phoneNumber) {
        if (!phoneNumber.startsWith("+")) {
            phoneNumber = dialingCode + phoneNumber;
        }
        return phoneNumber;
    }

    /**
     * Compares the last five digits of the entered number, after removing every non-digit, with
     * each rate's destination number. The first call rate whose destination contains them wins.
     * Example: "+1 (555) 123-4567" gives digits "15551234567" and the key "34567". Fewer than five
     * digits never matches, and the rate text is cleared.
     */
    private void showMatchedRate(ArrayList<DestinationRate> rates) {
        String digits = PhoneNumberHelper.stripToDigits(getEnteredNumber());
        DestinationRate entry = null;
        boolean foundMatch = false;
        if (!TextUtils.isEmpty(digits) && digits.length() >= 5) {

            int numDigitsInput = digits.length();
            char[] last5 = new char[5];
            for (DestinationRate rate : rates) {

                digits.getChars(numDigitsInput - 5, numDigitsInput, last5, 0);
                if (rate.isCallRate() && rate.getDestinationNumber().contains(String.valueOf(last5))) {
                    //found the 'match': check for a local access number first
                    entry = rate;
                    foundMatch = true;
                    break;
                }
            }
        }

        // entry is non-null whenever foundMatch is true. A zero-price note takes precedence over
        // the rate description, and the flag switches to the matched rate's country.
        if (foundMatch) {
            String callRate = entry.getRateDescription();
            String localAccessNumberText = entry.getZeroPriceNote();
            String countryCode = entry.getCountryCode();
            if (!TextUtils.isEmpty(localAccessNumberText)) {
                setCallRateText(localAccessNumberText);
            } else {
                //no 'local access' number to show: show the 'call rate' instead
                setCallRateText(callRate);
            }
            setCountryFlag(countryCode);
            setDisplayMode(DisplayMode.CountryCallRate);
        } else {
            //no 'match' found: clear the 'call rate'
            setCallRateText("");
        }
    }


    /**
     * Skipped while detached or while the activity is finishing. The call is tagged with the
     * KEYPAD source for tracking.
     */
    private void placeCallTo(String phoneNumber) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            SipCallsStateMachine.INSTANCE.callWithListener(activity, phoneNumber, MixpanelTracker.CallSource.KEYPAD);
        }
    }

    /**
     * The drawable is found by name: "US" gives "country_flag_us", looked up in the app's own
     * package. An empty code or a detached fragment leaves the flag as it is.
     */
    private void setCountryFlag(String countryCode) {
        Activity activity = getActivity();
        if (activity != null && !TextUtils.isEmpty(countryCode)) {
            String resName = "country_flag_" + countryCode;
            int resId = activity.getResources().getIdentifier(resName.toLowerCase(), "drawable", activity.getPackageName());
            countryFlag.setImageResource(resId);
        }
    }

    /**
     * countryCode and dialingCode are always overwritten here. The flag and formatter follow only
     * if setCountryCode is not blocked by rateRefreshSkipped.
     */
    private void applyPhoneNumberInfo(PhoneNumberInfo pn) {
        this.countryCode = pn.getRegionCode();
        this.dialingCode = pn.getDialCode();
        setCountryCode(this.countryCode);
    }

    /**
     * Null or empty input is ignored. Paste passes bypassLoopCheck true and the call button passes
     * false.
     */
    private void setNumberAndLookup(final String number, final boolean bypassLoopCheck) {
        if (!TextUtils.isEmpty(number)) {
            setNumberText(number, bypassLoopCheck);
            if (updateRateDisplay()) {
                lookupNumberRate(true);
            }
        }
    }


    /**
     * The country comes from getSessionPhone and the prefix from getFormattedPhoneNumber. Clearing
     * rateRefreshSkipped lets later detected countries update the flag again.
     */
    private void resetToHomeCountry() {
        SessionManager sessionManaer = SessionManager.INSTANCE;
        dialingCode = sessionManaer.getFormattedPhoneNumber(VoxoxApp.getInstance());
        countryCode = sessionManaer.getSessionPhone();
        rateRefreshSkipped = false;
        setCountryFlag(countryCode);
        setCallRateText("");
    }

    /**
     * Empty text only clears the rate text and leaves the mode unchanged; non-empty text switches
     * to Extension, which shows the text and hides the flag.
     */
    private void setExtensionText(String extensionText) {
        if (!TextUtils.isEmpty(extensionText)) {
            callRateText.setText(extensionText);
            setDisplayMode(DisplayMode.Extension);
        } else {
            callRateText.setText("");
        }
    }


    private void setCountryCode(String countryCode) {
        setCountryAndRefresh(countryCode, false);
    }


    /**
     * While rateRefreshSkipped is true, only a bypassing caller, which is onResume applying a
     * picked country, can change the flag, rate text and formatter.
     */
    private void setCountryAndRefresh(String countryCode, boolean bypassLoopCheck) {
        if (bypassLoopCheck || !rateRefreshSkipped) {
            setCountryFlag(countryCode);
            setCallRateText("");
            setDisplayMode(DisplayMode.CountryCallRate);
            updatePhoneNumberWatcher();
        }
    }


    /**
     * The previous watcher must be removed first, or formatters would stack. The platform
     * watcher's country constructor needs API 21, hence the runtime version check and the NewApi
     * suppression. countryCode must be non-null at this point.
     */
    @SuppressLint("NewApi")
    private void updatePhoneNumberWatcher() {
        if (phoneNumberWatcher != null)
            numberInput.removeTextChangedListener(phoneNumberWatcher);

        if (BuildInfo.isLollipopOrLater()) {
            phoneNumberWatcher = new PhoneNumberFormattingTextWatcher(countryCode.toUpperCase());
        } else {
            phoneNumberWatcher = new PhoneNumberFormattingWatcher(countryCode.toUpperCase());
        }

        numberInput.addTextChangedListener(phoneNumberWatcher);
    }

    /**
     * @param number           Input phone number.
     * @param bypassLoopCheck: true to reset to the home country before setting the number.
     */
    private void setNumberText(String number, boolean bypassLoopCheck) {
        // Chooses country handling in order. A number whose country is known adopts that country.
        // A number the helper shortens by stripping a default prefix is entered in its shortened
        // form under the home country. A contact name, or any call with bypassLoopCheck, resets to
        // the home country and keeps the text. Other non-empty text keeps the current country.
        // Empty text resets and clears the field.
        PhoneNumberInfo pn = new PhoneNumberInfo(number);
        if (pn.isCountryKnown()) {
            applyPhoneNumberInfo(pn);
            numberInput.setText(number);
        } else {
            String strippedNum = PhoneNumberHelper.stripDefaultPrefix(number);
            if (!number.equals(strippedNum)) {
                //start as if it were home country
                resetToHomeCountry();
                numberInput.setText(strippedNum);
            } else if ((CallData.INSTANCE).hasContactNamed(number)) {
                resetToHomeCountry();
                numberInput.setText(number);
            } else if (bypassLoopCheck) {
                resetToHomeCountry();
                numberInput.setText(number);
            } else if (!TextUtils.isEmpty(number)) {
                numberInput.setText(number);
            } else {
                resetToHomeCountry();
                numberInput.setText("");
            }
        }
    }


    /**
     * Visibility is taken from the current text before the switch: empty text is INVISIBLE, so its
     * layout space is kept. Extension always shows the text and hides the flag; None hides both.
     */
    private void setDisplayMode(DisplayMode displayMode) {
        final int visibility = callRateText.getText().toString().isEmpty() ? View.INVISIBLE : View.VISIBLE;

        switch (displayMode) {
            case None:
                cancelRateWork();
                callRateText.setVisibility(View.INVISIBLE);
                countryFlag.setVisibility(View.INVISIBLE);
                break;
            case FreeVoiceCall:
                cancelRateWork();
                callRateText.setVisibility(visibility);
                countryFlag.setVisibility(View.VISIBLE);
                break;
            case CountryCallRate:
                callRateText.setVisibility(visibility);
                countryFlag.setVisibility(View.VISIBLE);
                break;
            case Extension:
                callRateText.setVisibility(View.VISIBLE);
                countryFlag.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Showing a dialog after the state is saved would throw IllegalStateException, so the dialog
     * is skipped when the fragment is not added or its state is already saved.
     */
    private void showContactDialog(String digits) {

        DialogFragment frag =
                CallerIdDialogFragment.newInstance(digits, 1, this);
        if (isAdded() && !isStateSaved()) {
            frag.show(getParentFragmentManager(), DialerFragment.class.getSimpleName());
        }
    }

    /**
     * This interface implementation is needed for CallerIdDialogFragment as it is re-used here.
     * @param name Contact name selected.
     * @param number Contact number selected
     */
    @Override
    public void onCallerIdSelected(String name, String number) {
        placeCallTo(number);
    }

    /**
     * "Select contact" opens the contact list in keypad mode under request 1009, whose result
     * becomes pendingNumber. "Add contact" starts an insert-or-edit with the E.164 number under
     * request 1005. Every item, matched or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.options_select_contact_dialpad) {
            Intent contactsListActivityIntent =
                    new Intent(getActivity(), ContactsListActivity.class);
            contactsListActivityIntent.putExtra("ContactsActivity.ListMode",
                    ContactsListParentFragment.ContactsListMode.KEYPAD.ordinal());
            startActivityForResult(contactsListActivityIntent, 1009);

        } else if (itemId == R.id.options_add_contact_dialpad) {
            String phoneNumber = getEnteredNumber();
            phoneNumber = PhoneNumberHelper.toE164(phoneNumber, countryCode.toUpperCase());
            FragmentActivity activity = getActivity();
            ContactIntents.ContactIntentOptions.ContactIntentBuilder builder =
                    new ContactIntents.ContactIntentOptions.ContactIntentBuilder();
            builder.setOperationType(ContactIntents.ContactIntentOptions.OperationType.INSERT_OR_EDIT);
            builder.setPhone(phoneNumber);
            builder.setRequestCode(1005);
            ContactIntents.launch(activity, builder.build());

        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        dialpadFeedback.stop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(rateUpdateReceiver);
    }

    /**
     * The caller-ID line shows the display name in formatted E.164 form when it parses in the
     * session country, and the raw name otherwise. Only one state branch runs: a user change or
     * missing country, then a pending contact number, then a pending country, then a plain
     * refresh. After that, non-empty text forces a lookup, the formatter is rebuilt and the rate
     * receiver is registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        dialpadFeedback.start();

        SessionManager manager = SessionManager.INSTANCE;
        String displayName = manager.getDisplayName(VoxoxApp.getInstance());
        String e164MyCallerId = PhoneNumberHelper.toE164(displayName, manager.getSessionPhone());
        if (!TextUtils.isEmpty(e164MyCallerId)) {
            String formatMyCallerId = PhoneNumberHelper.formatForDisplay(e164MyCallerId);
            String myCallerId = getString(R.string.info_my_caller_id, formatMyCallerId);
            callerIdText.setText(myCallerId);
        } else {
            String myCallerId = getString(R.string.info_my_caller_id, displayName);
            callerIdText.setText(myCallerId);
        }

        callMethodText.setText(manager.isCellServiceCalling() ?
                R.string.info_call_method_cell_service :
                R.string.info_call_method_wifi_data);

        String currentSipUser = manager.getSessionPhone();
        // A fresh instance has a null countryCode, so it always takes this branch.
        if (!currentSipUser.equals(lastSipUser) || TextUtils.isEmpty(countryCode)) {
            numberInput.setText("");
            resetToHomeCountry();
            lastSipUser = currentSipUser;
            handleCallIntent();
        } else if (!TextUtils.isEmpty(pendingNumber)) {
            setNumberText(pendingNumber, false);
            pendingNumber = null;
            rateRefreshSkipped = false;
        } else if (!TextUtils.isEmpty(pendingCountry)) {
            numberInput.setText("");
            setCountryAndRefresh(pendingCountry, true);
            pendingCountry = null;
            rateRefreshSkipped = true;
        } else {
            setCountryFlag(countryCode);
            setCallRateText("");
            handleCallIntent();
        }

        // Runs on every resume with text in the field, so returning to the tab asks for rates
        // again.
        if (!TextUtils.isEmpty(numberInput.getText())) {
            updateRateDisplay();
            lookupNumberRate(true);
        }
        countrySelectionPending = false;

        updatePhoneNumberWatcher();

        IntentFilter ratesFilter = new IntentFilter();
        ratesFilter.addAction("com.belrorix.voxox.internal.DatabaseManager.CONTACTS_RATES_UPDATE_COMPLETE");
        LocalBroadcastManager.getInstance(context).registerReceiver(rateUpdateReceiver, ratesFilter);

    }

    /**
     * The constant pair is written for the framework and is never read back by this class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This is a workaround for Bug 19917 -- the framework bug
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only hides the cursor when the field becomes empty; onClick shows it again when the user
     * taps a non-empty field.
     */
    @Override
    public void afterTextChanged(Editable digits) {
        boolean digitsEntered = numberInput.length() != 0;
        if (!digitsEntered) {
            // Hide the cursor when empty.
            numberInput.setCursorVisible(false);
        }
    }

    /**
     * Only runs when the tab is being shown and the fragment is added, since getResources on a
     * detached fragment throws.
     */
    @Override
    public void onTabVisibilityChanged(AppCompatActivity tabsActivity, boolean tabVisible) {
        if (tabVisible && tabsActivity != null && this.isAdded()) {
            ActionBar actionBar = tabsActivity.getSupportActionBar();
            if (actionBar != null) {
                updateActionBar(tabsActivity);
                actionBar.setDisplayShowTitleEnabled(true);
                String title = this.getResources().getString(R.string.info_title_keypad);
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * The tone is played before the key is applied, so feedback does not wait for the rate lookup.
     */
    @Override
    public void onDialKey(int keyCode, int dialpadGroupType) {
        dialpadFeedback.playTone(dialpadGroupType);
        sendKeyPress(keyCode);
    }

    /**
     * Results are only stored here; onResume, which runs after result delivery, applies them. A
     * country pick updates countryCode and dialingCode at once, while the flag waits for onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1009 == requestCode && Activity.RESULT_OK == resultCode) {
            if (data != null && data.hasExtra("phoneNumber")) {
                pendingNumber = data.getStringExtra("phoneNumber");
            }
        } else if (1007 == requestCode && Activity.RESULT_OK == resultCode) {
            if (data != null) {
                pendingCountry = data.getStringExtra("SELECTED_COUNTRY");
                countryCode = pendingCountry;
                dialingCode = data.getStringExtra("SELECTED_DIALING_CODE");
            }
        } else if (1005 == requestCode && Activity.RESULT_OK == resultCode) {
            //user added a new contact: clear the 'Add to contacts' action since the contact is now there
            if (addContactItem != null) {
                addContactItem.setVisible(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == numberInput.getId()) {
            if (numberInput.length() != 0) {
                numberInput.setCursorVisible(true);
            }
        }

    }

    /**
     * Replays the key code into numberInput as a new ACTION_DOWN. Unlike sendKeyPress, no rate
     * lookup follows.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        KeyEvent dialEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        return numberInput.onKeyDown(keyCode, dialEvent);
    }

    /**
     * A long press on button0 enters '+'. A long press on button1 is consumed without any action
     * only while the field is empty. All other views return false.
     */
    @Override
    public boolean onLongClick(View view) {
        final int id = view.getId();

        if (id == R.id.button0) {
            dialpadFeedback.playLongPressFeedback();
            sendKeyPress(KeyEvent.KEYCODE_PLUS);
            return true;
        }

        return id == R.id.button1 && numberInput.length() == 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        afterTextChanged(numberInput.getText());
    }

    /**
     * The add-contact action starts hidden, and updateRateDisplay then decides its visibility for
     * whatever number is already entered.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dialpad_actionbar, menu);
        addContactItem = menu.findItem(R.id.options_add_contact_dialpad);
        addContactItem.setVisible(false);
        updateRateDisplay();
    }

    /**
     * Every view field is assigned before setupNumberInput runs, since that method calls
     * afterTextChanged, which reads numberInput.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialer, container, false);

        this.setHasOptionsMenu(true);

        View header = v.findViewById(R.id.Dialer_calling_info);
        header.setOnClickListener(callingInfoClickListener);
        callerIdText = (TextView) v.findViewById(R.id.Dialer_my_caller_id);
        callMethodText = (TextView) v.findViewById(R.id.Dialer_calling_method);
        numberInput = (DigitsEditText) v.findViewById(R.id.Dialer_phone_number_digits);
        callRateText = (TextView) v.findViewById(R.id.Dialer_call_rate_text);
        countryFlag = (ImageButton) v.findViewById(R.id.Dialer_country_flag);
        Dialpad dialpad = (Dialpad) v.findViewById(R.id.Dialer_dialpad);
        ImageButton backspaceBtn = (ImageButton) v.findViewById(R.id.Dialer_delete);
        Button placeCallBtn = (Button) v.findViewById(R.id.Dialer_place_call);


        numberInput.setOnEditorActionListener(editorActionListener);


        numberInput.setEnableSizeCache(false);

        dialpad.setOnDialKeyListener(this);

        // A long press on the number field opens a small dialog with Copy and Paste actions.
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final Activity hostActivity = DialerFragment.this.getActivity();
                if (hostActivity != null) {
                    final Dialog actionsDialog = new Dialog(hostActivity);
                    actionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    actionsDialog.setContentView(R.layout.dialpad_actions_dialog);
                    Button copyBtn = (Button) actionsDialog.findViewById(R.id.Dialpad_actions_dialog_copy);
                    copyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The copy is formatted for display. Its rateType is recorded from
                            // whether the rate text is visible at that moment.
                            copiedNumber.number = getEnteredNumber();
                            copiedNumber.number = PhoneNumberHelper.formatForDisplay(copiedNumber.number);
                            copiedNumber.rateType = callRateText.getVisibility() == View.VISIBLE ?
                                    DisplayMode.FreeVoiceCall : DisplayMode.CountryCallRate;

                            ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText("Number", copiedNumber.number));
                            }
                            actionsDialog.dismiss();
                        }
                    });
                    Button pasteBtn = (Button) actionsDialog.findViewById(R.id.Dialpad_actions_dialog_paste);
                    pasteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            String pasteData = null;
                            // Only the first clip item is used, and items that carry a URI are not
                            // read. Pasting bypasses the loop check, so a number without a known
                            // country resets to the home country.
                            if (clipboard != null && (clip = clipboard.getPrimaryClip()) != null) {
                                ClipData.Item item = clip.getItemAt(0);
                                if (item.getUri() == null) {
                                    pasteData = item.coerceToText(DialerFragment.this.getActivity()).toString();
                                }
                            }

                            pasteData = PhoneNumberHelper.toKeypadDigits(pasteData);
                            setNumberAndLookup(pasteData, true/*bypass loop check*/);
                            actionsDialog.dismiss();
                        }
                    });
                    actionsDialog.show();
                }
                return true;
            }
        };

        numberInput.setOnLongClickListener(longClickListener);

        setupNumberInput(v);
        v.setOnKeyListener(this);
        backspaceBtn.setOnClickListener(deleteClickListener);
        backspaceBtn.setOnLongClickListener(deleteLongClickListener);
        placeCallBtn.setOnClickListener(callButtonClickListener);
        placeCallBtn.setOnLongClickListener(callButtonLongClickListener);
        // The flag opens the country picker only when this feature flag is on.
        if (FeatureFlags.INSTANCE.isAlwaysEnabled()) {
            countryFlag.setOnClickListener(countryFlagClickListener);
        }
        return v;
    }

    private final View.OnClickListener callButtonClickListener =
            view -> DialerFragment.this.onCallButtonClick(view);

    private final View.OnLongClickListener callButtonLongClickListener =
            view -> DialerFragment.this.onCallButtonLongClick(view);

    private final View.OnClickListener deleteClickListener = view -> {
        DialerFragment.this.onDeleteClick(view);
    };

    /**
     * Clears the whole number and resets to the home country. It uses addContactItem without a
     * null check, so the options menu must already exist.
     */
    private final View.OnLongClickListener deleteLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            numberInput.getText().clear();
            addContactItem.setVisible(false);
            resetToHomeCountry();
            return true;
        }
    };

    private final View.OnClickListener callingInfoClickListener = view -> {
        DialerFragment.this.onCallSetupClick(view);
    };

    /**
     * Opens CountrySelectionActivity with the current country preselected. The result arrives
     * under request code 1007.
     */
    private final View.OnClickListener countryFlagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //show the selection dialog only if it isn't already pending
            if (!countrySelectionPending) {
                countrySelectionPending = true;
                Activity activity = DialerFragment.this.getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, CountrySelectionActivity.class);
                    intent.putExtra("TITLE",
                            activity.getString(R.string.info_country_code_lower));
                    intent.putExtra("SELECTED_COUNTRY", countryCode);
                    startActivityForResult(intent, 1007);
                }
            }
        }
    };
    /**
     * The keyboard's Go action dials the number, following the same rules as the call button.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                DialerFragment.this.placeCall();
                handled = true;
            }
            return handled;
        }
    };
}
