/*
 * Sends the caller id and its use value to the account API on a background thread, and after a
 * successful change reloads the data summary through the same API object. The result and a message
 * go to the callback on the main thread; the message is the server's text, or a generic error
 * string when a failure came with none.
 */
package app.async.lookup;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.ui.contacts.CallerIdDialogFragment.CallerIdLookupCallback;

/**
 * Sets the outbound caller id at the server and, once it is taken, reloads the data summary that carries it.
 */
public class ContactUpdateTask extends AsyncTask<Void, Void, Boolean> {

    private final String callerId;
    private final int use;
    private final CallerIdLookupCallback callback;
    private String message;

    public ContactUpdateTask(String callerId, int use, CallerIdLookupCallback callback) {
        this.callerId = callerId;
        this.use = use;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
        final UserAccountRestfulApi api = new UserAccountRestfulApi();
        // One-element array so the lambda can record the status, since a lambda may not assign a
        // local variable.
        final boolean[] success = new boolean[1];
        api.callerSetStatus((status, response) -> {
            success[0] = status;
            message = response == null ? null : response.getMessage();
        }, callerId, use);
        if (success[0]) {
            api.loadDataSummary();
        } else if (TextUtils.isEmpty(message)) {
            message = VoxoxApp.getInstance().getString(R.string.error_set_caller_id);
        }
        return success[0];
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success, message);
    }
}
