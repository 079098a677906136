/*
 * Sends updateDefaultCallerId for an int id on the app executor and reports loading and errors
 * through LiveData. handleResult is the callback: on success it starts loadDataSummary, on failure
 * it posts the server message if there is one, and in both cases loading ends false.
 */
package app.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;

import app.model.BaseResponse;

public class ActionViewModel extends AndroidViewModel {

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    public ActionViewModel(Application app) {
        super(app);
    }

    /**
     * Uses postValue because the callback may arrive off the main thread; a null or empty message
     * posts nothing, so observers see loading end without an error.
     */
    private void handleResult(boolean success, BaseResponse actionResponse) {
        if (success) {
            new UserAccountRestfulApi().loadDataSummary();
        } else {
            String msg = actionResponse.getMessage();
            if (!TextUtils.isEmpty(msg))
                errorMessage.postValue(msg);
        }

        loading.postValue(false);
    }

    private void performAction(int id) {
        UserAccountRestfulApi userApi = new UserAccountRestfulApi();
        userApi.updateDefaultCallerId(this::handleResult, id);
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void requestAction(int id) {
        // setValue must run on the main thread, so requestAction is meant to be called from it.
        loading.setValue(true);
        // the request runs on the app's background executor
        VoxoxApp.getInstance().getExecutor().execute(() -> performAction(id));
    }
}
