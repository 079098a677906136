/*
 * Shows the caller IDs stored in SessionManager and reports the one the user taps to a listener,
 * or to the hosting activity, before closing. onCreateView reads the arguments and finds the
 * views, and onActivityCreated then fills the list from SessionManager. A tap on the caller ID
 * already in use is reported at once. Any other number first goes through ContactUpdateTask, and
 * the selection is reported only from that task's callback.
 */
package com.belrorix.voxox.ui.contacts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.belrorix.voxox.ui.adapters.CallerIdAdapter;

import app.async.lookup.ContactUpdateTask;
import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.CallerIdEntry;

import java.util.List;

public class CallerIdDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {
	private List<CallerIdEntry> contacts;
	private ListView listView;
	private ProgressBar progressBar;
	private String number;
	private String currentCallerId;
	/**
	 * Passed unchanged to ContactUpdateTask together with the chosen number.
	 */
	private int use;
	/**
	 * When null, selectCallerId sends the selection to the hosting activity, which must then
	 * implement the interface.
	 */
	private OnUserSelectCallerIdListener listener;

	/**
	 * The number and use travel in the arguments bundle and are read back in onCreateView, but the
	 * listener is kept only as a field.
	 */
	public static CallerIdDialogFragment newInstance(String number, int use,
			OnUserSelectCallerIdListener listener) {
		CallerIdDialogFragment dialog = new CallerIdDialogFragment();

		Bundle args = new Bundle();
		args.putString("number", number);
		args.putInt("use", use);
		dialog.setListener(listener);
		dialog.setArguments(args);

		return dialog;
	}

	public interface OnUserSelectCallerIdListener {
		void onCallerIdSelected(String selectedCallerId, String currentNumber);
	}

	/**
	 * The dialed number is stripped to a plus sign and digits and then formatted for display
	 * before it is reported. Nothing is reported, and the dialog stays open, when the fragment has
	 * no tag.
	 */
	private void selectCallerId(String callerId, String number) {
		String from = getTag();
		String extractedNumberFromCallerId = null;
		if (number != null) {
			extractedNumberFromCallerId = PhoneNumberHelper.stripToPlusAndDigits(number);
		}
		from = PhoneNumberHelper.formatForDisplay(extractedNumberFromCallerId);
		if (TextUtils.isEmpty(getTag())) {
			return;
		}
		try {
			if (listener != null) {
				listener.onCallerIdSelected(callerId, from);
			} else {
				((OnUserSelectCallerIdListener) getActivity()).onCallerIdSelected(callerId, from);
			}
		} catch (ClassCastException e) {
			// Rethrown with the activity's name in the message, so the host that lacks the
			// interface can be identified.
			throw new ClassCastException(getActivity().toString()
					+ " must implement OnUserSelectCallerIdListener");
		}
		dismiss();
	}

	public void setListener(OnUserSelectCallerIdListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context context = getActivity();
		// The session display name counts as the current caller ID; onItemClick compares against
		// it to decide whether to skip the lookup.
		currentCallerId = SessionManager.INSTANCE.getDisplayName(context);

		contacts = SessionManager.INSTANCE.getCallerIdList(context
				.getApplicationContext());

		CallerIdAdapter mCallerIdAdapter = new CallerIdAdapter(context, contacts, currentCallerId);
		// listView was assigned in onCreateView, which runs before this callback.
		listView.setAdapter(mCallerIdAdapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		// The spinner stays visible while the selection is processed and is hidden again once a
		// lookup succeeds.
		progressBar.setVisibility(View.VISIBLE);
		final String number = contacts.get(position).getNumber();
		// Picking the caller ID already in use skips the update task.
		if (number.equals(currentCallerId)) {
			selectCallerId(number, this.number);
		} else {
			// On failure the callback shows the message and leaves the dialog open, so the user
			// can pick again.
			ContactUpdateTask contactUpdateTask = new ContactUpdateTask(number,
					use, new CallerIdLookupCallback() {
						@Override
						public void onResult(boolean success,
								final String message) {
							if (success) {
								progressBar.setVisibility(View.GONE);
								selectCallerId(number, CallerIdDialogFragment.this.number);
							} else {
								DialogUtils.showLongText(message);
							}
						}

					});
			contactUpdateTask.execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments from newInstance are read here so that later clicks can use them.
		number = getArguments().getString("number");
		use = getArguments().getInt("use");
		View v = inflater.inflate(R.layout.caller_id_dialog, container, false);
		listView = (ListView) v.findViewById(R.id.caller_id_listview);
		progressBar = (ProgressBar) v.findViewById(R.id.caller_id_progressbar);
		// The title feature has to be requested before the dialog's content is shown.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCancelable(true);
		return v;
	}


	/**
	 * Callback given to ContactUpdateTask; success decides between reporting the selection and
	 * showing errorMessage.
	 */
	public interface CallerIdLookupCallback {
		public void onResult(boolean success, String errorMessage);
	}

}
