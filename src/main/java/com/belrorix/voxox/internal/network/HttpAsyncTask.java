package com.belrorix.voxox.internal.network;

import android.os.AsyncTask;

import com.belrorix.voxox.internal.datatypes.NameValuePair;

import app.api.response.BaseResponseParser;
import app.model.BaseResponse;

import java.util.List;

/**
 * Runs one {@link RestfulHttpSyncRequest} in the background. The listener fills in the request:
 * its form fields ({@link #params}), its parser ({@link #response}) and its {@link #url}; it gets the
 * result code of {@link RestfulHttpSyncRequest#execute()} when the request is done.
 */
public abstract class HttpAsyncTask<T extends BaseResponse, U extends BaseResponseParser<T>> extends AsyncTask<Void, Void, Integer> {

    public interface TaskListener {
        void onRequestSetup();

        void onRequestPrepared();

        void onRequestStarted();

        void onRequestCreated();

        void onRequestFinished(Integer code);
    }

    protected List<NameValuePair> params;
    protected U response;
    protected String url;

    private TaskListener listener;

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the main thread before doInBackground. setListener must be called before execute(),
     * because every callback uses the listener without a null check.
     */
    @Override
    protected void onPreExecute() {
        listener.onRequestSetup();
        listener.onRequestPrepared();
        listener.onRequestStarted();
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        // The fields are read here, on the worker thread. params, response and url must be set by
        // onRequestStarted at the latest.
        final RestfulHttpSyncRequest<T, U> request = new RestfulHttpSyncRequest<>(url, params, response);
        // Unlike the other setup callbacks, this one runs on the worker thread.
        listener.onRequestCreated();
        return request.execute();
    }

    @Override
    protected void onPostExecute(Integer code) {
        onTaskCompleted(code);
    }

    /**
     * onPostExecute calls this on the main thread, so onRequestFinished runs there.
     */
    public void onTaskCompleted(Integer code) {
        listener.onRequestFinished(code);
    }
}
