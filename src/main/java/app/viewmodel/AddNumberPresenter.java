/*
 * Sends the held find-me number to the REST API as an HttpAsyncTask that is its own listener. The
 * setup, prepared and started callbacks fill in params, the ResultResponseParser and the URL;
 * onRequestFinished maps the result code to a reportMode call or an error message. The activity is
 * held only weakly, so this task does not keep it alive.
 */
package app.viewmodel;

import android.app.Activity;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.datatypes.FindMeNumberManager;
import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.HttpAsyncTask;

import app.api.response.ResultResponseParser;
import app.model.BaseResponse;

import java.lang.ref.WeakReference;

public class AddNumberPresenter extends HttpAsyncTask<BaseResponse, ResultResponseParser> implements HttpAsyncTask.TaskListener {

    private final FindMeNumberManager number;
    private String message;
    protected final WeakReference<Activity> activity;

    public AddNumberPresenter(Activity activity, FindMeNumberManager number) {
        setListener(this);
        this.number = number;
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onRequestSetup() {
        params = ApiRequestBuilder.buildFindMeParams(number);
    }

    @Override
    public void onRequestPrepared() {
        response = new ResultResponseParser();
    }

    @Override
    public void onRequestStarted() {
        this.url = ApiUrls.getRestApiUrlNoSlash();
    }

    @Override
    public void onRequestCreated() {
        number.doNothing();
    }

    @Override
    public void onRequestFinished(final Integer nCode) {
        // Code 0 is success and leaves message null; for code 1, a request ID of "17" picks
        // getErrorForCode(17), while a missing or non-numeric ID gives 0 and the generic
        // add-number error; any other code gets the internet error text.
        if (nCode == 0) {
            number.reportMode();
        } else if (1 == nCode) {
            int requestId = response.getResponse().getRequestIdAsInt();
            if (requestId != 0) {
                message = FindMeNumberManager.getErrorForCode(requestId);
            } else {
                message = VoxoxApp.getInstance().getResources().getString(R.string.error_number_to_add);
            }
        } else {
            message = VoxoxApp.getInstance().getResources().getString(R.string.error_internet_message);
        }
    }

    /**
     * Null until onRequestFinished sees a non-zero code.
     */
    protected String getMessage() {
        return message;
    }

}
