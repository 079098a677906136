/*
 * Binds a contact's phone numbers from a PhoneContactCursor into rows. Each row shows the
 * formatted number, a description combining the number's label and country, and call and message
 * prices. Each number is normalized and used to look up a call rate and a message rate, which
 * drive the price texts and whether the quick message icon appears. Taps and long presses are
 * forwarded to a ContactDetailsListener with the display-formatted number, and call taps are
 * throttled through a static timestamp shared by every CallClickListener.
 */
package com.belrorix.voxox.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.AppUtils;
import app.util2.CurrencyFormatter;
import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.cursors.PhoneContactCursor;
import com.belrorix.voxox.internal.datatypes.DestinationRate;

import java.util.Locale;

public class ContactDetailsAdapter extends CursorAdapter {

	private final ContactDetailsListener listener;
    private final LayoutInflater inflater;

	/**
	 * Shared by all CallClickListener instances across all adapters, so an accepted call tap on
	 * any row blocks call taps on every row for the next second.
	 */
	private static long lastClickTime =  0;

	/**
	 * Every callback receives the number as formatted for display, not its normalized form.
	 */
	public interface ContactDetailsListener {
		void onCallClicked(String number);
		void onMessageClicked(String number);
		void onNumberLongPressed(String number);
	}

	/**
	 * Created in newView and stored as the row's tag; bindView reads it back instead of searching
	 * the views again.
	 */
	public static class ContactDetailHolder {
        public TextView phoneNumberView;
        public TextView numberDescriptionView;
        public ImageButton callButton;
        public ImageButton sendMessageButton;
        public LinearLayout phoneIconLayout;
        public LinearLayout messageIconLayout;
        public TextView callRateView;
        public TextView messageRateView;


	}

	public ContactDetailsAdapter(Context context, ContactDetailsListener listener, Cursor c, int flags) {
        super(context, c, flags);
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * True only when the price parses to zero and a callback number is set; e.g. "0.00" with a
	 * callback number gives true. The price must parse as a float, or parseFloat throws.
	 */
	private boolean isFreeRate(String price, String callbackNumber) {
		return Float.parseFloat(price) == 0 && !TextUtils.isEmpty(callbackNumber);
	}

	/**
	 * The country comes from the rate's country code when a rate exists, otherwise from the ISO
	 * code derived from the normalized number. It is named in the device's default locale.
	 */
	private void bindCountry(ContactDetailHolder holder, PhoneContactCursor cursor, DestinationRate rate, String normalizedNumber) {
    	String country = null;

    	if (rate != null) {
			String code = rate.getCountryCode();
			if (!TextUtils.isEmpty(code)) {
				country = new Locale("", code.toLowerCase()).getDisplayCountry();
			}
		} else if (!TextUtils.isEmpty(normalizedNumber)) {
			String code = PhoneNumberHelper.getCountryIsoCode(normalizedNumber);
			if (!TextUtils.isEmpty(code)) {
				country = new Locale("", code).getDisplayCountry();
			}
		}
    	String type = cursor.getLabel();
    	// E.g. label "Mobile" with code "FR" gives "Mobile - France" in an English locale. Without
    	// a country, the label alone is shown; without a label, the country alone.
    	if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(type)) {
    		country = type + " - " + country;
		} else if (TextUtils.isEmpty(country)) {
			country = type;
		}
		holder.numberDescriptionView.setText(country);
	}

    /**
     * Sets each price line to its formatted cost, or to the callback number when the price is
     * free. A line with no price is made INVISIBLE, so the row layout keeps its space.
     */
    private void bindCallAndMessageRates(Context mContext, DestinationRate callRate, DestinationRate messageRate, ContactDetailHolder holder) {
                String callPrice = "";
        String callRateAsCurrency = "";
        boolean shouldShowCall = false;
        if (callRate != null && !TextUtils.isEmpty(callRate.getPrice())) {
            callPrice = callRate.getPrice();
            // Currency text is produced only for a non-empty price, so isFreeRate below never sees
            // an empty price.
            callRateAsCurrency = CurrencyFormatter.formatCurrencyText(callRate.getPrice());
        }

        String messagePrice = "";
        String messageRateAsCurrency = "";
        boolean forbidden = false;
        boolean shouldShowMessage = false;
        if (messageRate != null && !TextUtils.isEmpty(messageRate.getPrice())) {
            messagePrice = messageRate.getPrice();
            messageRateAsCurrency = CurrencyFormatter.formatCurrencyText(messageRate.getPrice());
            // Read only when a message rate exists; without one it stays false.
            forbidden = messageRate.isForbidden();
        }

        // Get the callback number
        String callbackNumber = SessionManager.INSTANCE.getCallbackNumber(mContext);

        if (!TextUtils.isEmpty(callRateAsCurrency)) {
            String freeCall = mContext.getString(R.string.contact_detail_call_cost, callRateAsCurrency);
            holder.callRateView.setText(freeCall);
            // A free call replaces the cost text with the callback number.
            if (isFreeRate(callPrice, callbackNumber)) {
                holder.callRateView.setText(callbackNumber);
            }
            shouldShowCall = true;
        }

        if (!TextUtils.isEmpty(messageRateAsCurrency)) {
            String freeMessage = mContext.getString(R.string.contact_detail_msg_cost, messageRateAsCurrency);
            holder.messageRateView.setText(freeMessage);
            // The message icon is shown only for a free, non-forbidden message rate. bindView
            // hides it beforehand, so in every other case it stays GONE.
            if (isFreeRate(messagePrice, callbackNumber)) {
                holder.messageRateView.setText(callbackNumber);
                if (!forbidden) {
                    holder.messageIconLayout.setVisibility(View.VISIBLE);
                }

            }

            shouldShowMessage = true;
        }

        if (shouldShowCall) {
            holder.callRateView.setVisibility(View.VISIBLE);
        } else {
            holder.callRateView.setVisibility(View.INVISIBLE);
        }
        if (shouldShowMessage) {
            holder.messageRateView.setVisibility(View.VISIBLE);
        } else {
            holder.messageRateView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
		PhoneContactCursor phoneCursor = (PhoneContactCursor) cursor;
        ContactDetailHolder holder = (ContactDetailHolder) view.getTag();

        String number = phoneCursor.getNumber();
        String normalizedNumber = phoneCursor.getNormalizedNumber();
        // When the cursor has no normalized form, the number is converted to E.164 using the
        // session phone value, upper-cased, as the region.
        if (TextUtils.isEmpty(normalizedNumber)) {
			normalizedNumber = PhoneNumberHelper.toE164(number, SessionManager.INSTANCE.getSessionPhone().toUpperCase());
		}
        // Both rates are looked up by the normalized number; the call rate also feeds the country
        // description.
        DestinationRate callRate = CallData.INSTANCE.getAccount(normalizedNumber);
        DestinationRate messageRate = CallData.INSTANCE.getAccountById(normalizedNumber);

        if (!TextUtils.isEmpty(number)) {
        	// From here on, number holds the display form, and that form is what the copy and
        	// click listeners carry.
        	number = PhoneNumberHelper.formatForDisplay(number);
		}

        holder.phoneNumberView.setText(number);
        holder.phoneNumberView.setOnLongClickListener(new CopyNumberListener(number));

        bindCountry(holder, phoneCursor, callRate, normalizedNumber);

        // Views are recycled, so these states are reset on each bind rather than inherited from
        // the previous row.
        holder.callButton.setEnabled(true);
        holder.numberDescriptionView.setVisibility(View.VISIBLE);

        holder.phoneIconLayout.setOnClickListener(new CallClickListener(listener, number));
        holder.callButton.setOnClickListener(new CallClickListener(listener, number));

        holder.phoneIconLayout.setOnLongClickListener(new NumberLongClickListener(listener, number));
        holder.callButton.setOnLongClickListener(new NumberLongClickListener(listener, number));

        holder.messageIconLayout.setOnClickListener(new MessageClickListener(listener, number));
        holder.sendMessageButton.setOnClickListener(new MessageClickListener(listener, number));

        // Must run before bindCallAndMessageRates, which may make the icon visible again for this
        // number.
        holder.messageIconLayout.setVisibility(View.GONE);

        bindCallAndMessageRates(context, callRate, messageRate, holder);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	// Inflated against the parent without attaching; the list attaches the returned view
    	// itself.
    	View result = inflater.inflate(R.layout.contact_details_item, parent, false);

        ContactDetailHolder holder = new ContactDetailHolder();
        holder.phoneNumberView = (TextView) result.findViewById(R.id.ContactDetail_phoneNumber);
        holder.numberDescriptionView = (TextView) result.findViewById(R.id.ContactDetail_number_description);
        holder.callRateView = (TextView) result.findViewById(R.id.ContactDetail_call_rate);
        holder.callButton = (ImageButton) result.findViewById(R.id.ContactDetail_call);
        holder.phoneIconLayout = (LinearLayout) result.findViewById(R.id.ContactDetail_phoneiconLayout);
        holder.messageIconLayout = (LinearLayout) result.findViewById(R.id.ContactDetail_message_icon_layout);
        holder.messageRateView = (TextView) result.findViewById(R.id.ContactDetail_message_rate);
        holder.sendMessageButton = (ImageButton) result.findViewById(R.id.ContactDetail_send_message);



		// bindView depends on this tag and casts it back to ContactDetailHolder.
		result.setTag(holder);
        return result;
    }


    public static class CopyNumberListener implements View.OnLongClickListener {
    	private final String number;

        CopyNumberListener(String number) {
            this.number = number;
        }

        @Override
        public boolean onLongClick(View v) {
            AppUtils.copyToClipboard(number);
            // Returning true consumes the long press so no click follows it.
            return true;
        }
    }
    
    public static class CallClickListener implements  View.OnClickListener {
    	private final ContactDetailsListener listener;
    	private final String number;

        CallClickListener(ContactDetailsListener listener, String number) {
        	this.listener = listener;
            this.number = number;
        }


        @Override
        public void onClick(View v) {
        	// Minimum gap between accepted call taps, in milliseconds.
        	final long MIN_CLICK_INTERVAL=1000; // number of ms

        	final long millis =SystemClock.elapsedRealtime();
        	// E.g. with taps at 5000 ms and 5600 ms, the second gives 600 < 1000 and is dropped. A
        	// tap at 6100 ms passes and resets the timestamp.
        	if((millis - lastClickTime < MIN_CLICK_INTERVAL)){
        	    return;
        	}
        	lastClickTime = SystemClock.elapsedRealtime();
        	listener.onCallClicked(number);
        }
    }

    public static class MessageClickListener implements View.OnClickListener {
        private final ContactDetailsListener listener;
        private final String number;

        MessageClickListener(ContactDetailsListener listener, String number) {
            this.listener = listener;
            this.number = number;
        }

        @Override
        public void onClick(View v) {
            // Message taps are not throttled.
            listener.onMessageClicked(number);
        }
    }

    public static class NumberLongClickListener implements  View.OnLongClickListener {
        private final String number;
        private final ContactDetailsListener listener;

        NumberLongClickListener(ContactDetailsListener listener, String number) {
            this.number = number;
            this.listener = listener;
        }


        @Override
        public boolean onLongClick(View v) {
            listener.onNumberLongPressed(number);
            return true;
        }
    }
}
