/*
 * Sends a registration ID to the REST API as an HttpAsyncTask that is its own listener, and on a
 * result code of 0 schedules scheduleRegisterGcmToken work with the REGISTER action.
 */
package app.viewmodel;

import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.HttpAsyncTask;
import com.belrorix.voxox.internal.pushnotification.CloudPhoneRegistration;
import com.belrorix.voxox.workers.WorkScheduler;

import app.api.response.UserParser;
import app.model.ConfigResponse;

public class PushRegistrationPresenter extends HttpAsyncTask<ConfigResponse, UserParser> implements HttpAsyncTask.TaskListener {

    private final String registrationId;

    /**
     * Protected, so instances come from subclasses or this package.
     */
    protected PushRegistrationPresenter(final String registrationId) {
        setListener(this);
        this.registrationId = registrationId;
    }

    @Override
    public void onRequestSetup() {
        params = ApiRequestBuilder.buildUpdatePasswordParams(registrationId);
    }

    @Override
    public void onRequestPrepared() {
        response = new UserParser();

    }

    @Override
    public void onRequestStarted() {
        this.url = ApiUrls.getRestApiUrlNoSlash();
    }

    @Override
    public void onRequestFinished(final Integer nCode) {
        // Any non-zero code does nothing, so no work is scheduled and no error is kept.
        if (nCode == 0) {
           WorkScheduler.INSTANCE.scheduleRegisterGcmToken(CloudPhoneRegistration.RegistrationAction.REGISTER);
        }
    }

    @Override
    public void onRequestCreated() {

    }
}
