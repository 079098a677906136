/*
 * Lists the account's find-me numbers through a FindMeNumberManager, with a master switch and a
 * per-number switch, an edit dialog on tap and move/delete options on long press. Every edit
 * follows the same order: manager.backup(), change the manager, then saveNumbers(). saveNumbers()
 * redraws, shows progress and runs an AddNumberPresenter. Its result code decides in
 * onNumbersSaved whether the change stands or the backup is restored. The manager is the one state
 * shared by the list adapter, the switches and the dialogs.
 */
package com.belrorix.voxox.ui.preferences.call;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.datatypes.FindMeNumberManager;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.ui.BaseActivity;

import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.PhoneNumberHelper;
import app.viewmodel.AddNumberPresenter;

/**
 * Edits the find-me numbers that incoming calls are forwarded to. Every change is sent to the server
 * at once; a change the server rejects is undone and its message shown.
 */
public class FindMeNumbersActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The option indexes match the order of the long-press menu items. Any other index, here the
     * third item, means delete.
     */
    private static final int OPTION_MOVE_UP = 0;
    private static final int OPTION_MOVE_DOWN = 1;

    private FindMeNumberManager manager;
    private FindMeNumberAdapter adapter;
    private SwitchCompat enabledSwitch;

    /**
     * Attached only by refreshViews, so programmatic changes to the master switch never reach it.
     */
    private final CompoundButton.OnCheckedChangeListener featureListener = (button, checked) -> {
        manager.backup();
        manager.setFeatureEnabled(checked);
        saveNumbers();
    };

    /**
     * Reads the manager directly, so calling notifyDataSetChanged after any manager change is
     * enough to redraw the rows. A row's id is simply its position.
     */
    private final class FindMeNumberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return manager.getNumbers().size();
        }

        @Override
        public FindMeNumber getItem(int position) {
            return manager.getNumber(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.find_me_number_item, parent, false);
            }
            FindMeNumber number = getItem(position);
            ((TextView) view.findViewById(R.id.FindMeNumber_label)).setText(number.getLabel());
            ((TextView) view.findViewById(R.id.FindMeNumber_number))
                    .setText(PhoneNumberHelper.formatForDisplay(number.getOffnetNumber()));

            SwitchCompat enabled = view.findViewById(R.id.FindMeNumber_enabled_switch);
            // A recycled row still holds the listener bound to its previous position. Clearing it
            // before setChecked stops that stale listener from toggling and saving the wrong
            // number.
            enabled.setOnCheckedChangeListener(null);
            enabled.setChecked(number.isEnabled());
            enabled.setOnCheckedChangeListener((button, checked) -> toggleNumber(position, checked));
            return view;
        }
    }

    private void refreshViews() {
        // The listener is removed while the switch is set from the manager. Otherwise restoring a
        // backup would fire featureListener and start another save.
        enabledSwitch.setOnCheckedChangeListener(null);
        enabledSwitch.setChecked(manager.isFeatureEnabled());
        enabledSwitch.setOnCheckedChangeListener(featureListener);
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws first, so the edited state is shown while the request is pending.
     */
    private void saveNumbers() {
        refreshViews();
        showProgress();
        new AddNumberPresenter(this, manager) {
            @Override
            public void onRequestFinished(final Integer nCode) {
                super.onRequestFinished(nCode);
                // A result code of 0 counts as saved. The presenter's message is passed along for
                // the failure dialog.
                onNumbersSaved(nCode == 0, getMessage());
            }
        }.execute();
    }

    private void onNumbersSaved(boolean saved, String message) {
        hideProgress();
        if (saved) {
            setResult(RESULT_OK);
            // After a save, the account data summary is reloaded off the main thread on the app's
            // executor.
            VoxoxApp.getInstance().getExecutor().execute(() -> new UserAccountRestfulApi().loadDataSummary());
        } else {
            // Restoring before refreshViews makes the list and the master switch show the state
            // from before the rejected change.
            manager.restore();
            refreshViews();
            DialogUtils.showHtmlDialog(this, message);
        }
    }

    private void toggleNumber(int position, boolean enabled) {
        manager.backup();
        // Nothing is sent when the manager reports that the toggle made no change.
        if (manager.toggleEnabled(position, enabled)) {
            saveNumbers();
        }
    }

    private boolean applyNumber(int position, EditText numberInput, EditText labelInput) {
        // The number is validated as typed, while the label is trimmed. A failed check marks the
        // field with the manager's message and returns false, so the dialog stays open.
        String number = numberInput.getText().toString();
        String label = labelInput.getText().toString().trim();

        if (!manager.validateNumber(number)) {
            AppUtils.setFieldError(numberInput, true, manager.getErrorMessage());
            return false;
        }
        if (!manager.validateLabel(label)) {
            AppUtils.setFieldError(labelInput, true, manager.getErrorMessage());
            return false;
        }

        manager.backup();
        // A negative position, as passed by the add button, adds a new number. Otherwise the
        // number at that position is replaced.
        if (position < 0) {
            manager.addNumber(number, label);
        } else {
            manager.updateNumber(position, number, label);
        }
        saveNumbers();
        return true;
    }

    private void showNumberDialog(final int position) {
        View view = getLayoutInflater().inflate(R.layout.dialog_find_me_number, null);
        final EditText numberInput = view.findViewById(R.id.FindMeNumber_number_input);
        final EditText labelInput = view.findViewById(R.id.FindMeNumber_label_input);
        if (position >= 0) {
            FindMeNumber number = manager.getNumber(position);
            numberInput.setText(number.getOffnetNumber());
            labelInput.setText(number.getLabel());
        }

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(position >= 0 ? R.string.info_find_me : R.string.action_add_new_number)
                .setView(view)
                .setPositiveButton(R.string.label_save, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        // The positive button gets no listener at creation and is rewired once shown, because
        // AlertDialog's own button handling dismisses the dialog on every click. Here the dialog
        // closes only when applyNumber succeeds.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (applyNumber(position, numberInput, labelInput)) {
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    private void onNumberOption(int position, int option) {
        manager.backup();
        boolean changed = true;
        if (OPTION_MOVE_UP == option) {
            // moveNumber reports whether the list changed. Removal is always treated as a change
            // and saved.
            changed = manager.moveNumber(position, position - 1);
        } else if (OPTION_MOVE_DOWN == option) {
            changed = manager.moveNumber(position, position + 1);
        } else {
            manager.removeNumber(position);
        }
        if (changed) {
            saveNumbers();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showNumberDialog(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        CharSequence[] options = {getString(R.string.action_move_up), getString(R.string.action_move_down),
                getString(R.string.action_delete)};
        new AlertDialog.Builder(this)
                .setTitle(manager.getNumber(position).getLabel())
                .setItems(options, (dialog, which) -> onNumberOption(position, which))
                .show();
        // Returning true consumes the long press, so the tap handler does not also open the edit
        // dialog.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_me_numbers);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.info_find_me));
        }

        manager = new FindMeNumberManager();
        adapter = new FindMeNumberAdapter();

        ListView listView = findViewById(R.id.FindMeNumbers_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        enabledSwitch = findViewById(R.id.FindMeNumbers_enabled_switch);
        findViewById(R.id.FindMeNumbers_add_button).setOnClickListener(view -> showNumberDialog(-1));
        // This first refreshViews call also attaches featureListener, which nothing else in
        // onCreate sets.
        refreshViews();
    }
}
