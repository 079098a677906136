/*
 * Sends a caller ID and parent type through callerSetStatus on the app executor and reports
 * loading and error state through LiveData. handleResult refreshes the data summary on success; on
 * failure it always posts a message, using the server's text or a fixed caller-ID error string
 * when that text is empty. loading is posted false in both cases.
 */
package app.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

import app.model.BaseResponse;

public class CallerIdViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    public CallerIdViewModel(Application app) {
        super(app);
    }

    private void handleResult(boolean success, BaseResponse response) {
        if (success) {
            new UserAccountRestfulApi().loadDataSummary();
        } else {
            String msg = response.getMessage();
            if (TextUtils.isEmpty(msg))
                msg = getApplication().getString(R.string.error_set_caller_id);
            errorMessage.postValue(msg);
        }

        loading.postValue(false);
    }

    private void fetchCallerId(String callerId, int parentType) {
        UserAccountRestfulApi userApi = new UserAccountRestfulApi();
        userApi.callerSetStatus(this::handleResult, callerId, parentType);
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void requestCallerId(String callerId, int parentType) {
        // setValue needs the main thread, so call requestCallerId from it; the callback side uses
        // postValue instead.
        loading.setValue(true);
        // the request runs on the app's background executor
        VoxoxApp.getInstance().getExecutor().execute(() -> fetchCallerId(callerId, parentType));
    }
}
