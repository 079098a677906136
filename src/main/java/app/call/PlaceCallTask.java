package app.call;

import android.os.AsyncTask;

import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.RestfulHttpSyncRequest;

import app.api.response.ResultResponseParser;
import app.model.BaseResponse;

/**
 * Asks the server for a dial-through call: the subscriber's mobile is connected to the destination
 * when it calls the user's cloud number. The result is the request's code (0 when the server accepted it).
 */
public class PlaceCallTask extends AsyncTask<Void, Void, Integer> {

    private final String subscriberMobileNumber;
    private final String destinationNumber;

    public PlaceCallTask(String subscriberMobileNumber, String destinationNumber) {
        this.subscriberMobileNumber = subscriberMobileNumber;
        this.destinationNumber = destinationNumber;
    }

    /**
     * Hook run on the UI thread before the request is sent. It is empty here, so a subclass
     * overrides only the hooks it needs.
     */
    public void onStarted() {
    }

    /**
     * Receives the request's code on the UI thread; 0 means the server accepted the call.
     */
    public void onFinished(Integer response) {
    }

    @Override
    protected void onPreExecute() {
        onStarted();
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        final RestfulHttpSyncRequest<BaseResponse, ResultResponseParser> request = new RestfulHttpSyncRequest<>(
                ApiUrls.getRestApiUrl(),
                ApiRequestBuilder.buildDialThroughParams(subscriberMobileNumber, destinationNumber),
                new ResultResponseParser());
        // Blocks this worker thread until the server answers. The code it returns goes unchanged
        // to onFinished on the UI thread.
        return request.execute();
    }

    @Override
    protected void onPostExecute(Integer response) {
        onFinished(response);
    }
}
