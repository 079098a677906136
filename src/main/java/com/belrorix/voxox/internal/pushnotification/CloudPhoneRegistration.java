/*
 * Registers, re-registers or unregisters the push token with the REST API through blocking
 * RestfulHttpSyncRequest calls. handlePushAction is the entry point. REGISTER acts only with an
 * active session and compares stored session values to choose between a full new registration and
 * a plain re-send, while UN_REGISTER always sends the unregister call. A new registration first
 * unregisters with the stored values, then registers with retries. On success it stores the
 * parameters and hands the token to the Mixpanel people profile. registrationSucceeded holds the
 * outcome of the latest register attempt.
 */
package com.belrorix.voxox.internal.pushnotification;

import android.content.Context;
import android.text.TextUtils;

import com.digi.omni.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.NameValuePair;
import com.belrorix.voxox.internal.network.ApiRequestBuilder;
import com.belrorix.voxox.internal.network.ApiUrls;
import com.belrorix.voxox.internal.network.RestfulHttpSyncRequest;

import app.api.response.GenericJsonResponseParser;
import app.util2.AppLog;
import app.util2.DialogUtils;

import java.util.List;
import java.util.Random;

/**
 * Orchestrate the register/re-register/unregister requests of the push token from client side
 * to server side.
 */
@SuppressWarnings("unused")
public final class CloudPhoneRegistration {

    public enum RegistrationAction {
        REGISTER,
        UN_REGISTER
    }

    enum RegistrationStep {
        NEW_REGISTRATION,
        RE_REGISTRATION,
        UN_REGISTRATION
    }

    /**
     * Written only by registerWithServer, so it stays false until a register attempt has run;
     * re-registrations update it too.
     */
    private boolean registrationSucceeded;


    public boolean isRegistrationSucceeded() {
        return registrationSucceeded;
    }

    /**
     * With an inactive session REGISTER does nothing, while UN_REGISTER runs regardless; a failing
     * registration can block here for over half a minute because of the retry sleeps.
     */
    public void handlePushAction(final RegistrationAction action) {
        if (RegistrationAction.REGISTER == action) {
            final VoxoxApp application = VoxoxApp.getInstance();
            if (SessionManager.INSTANCE.isSessionActive(application)) {
                if (isRegistrationChanged()) {
                    sendRegistrationRequest(RegistrationStep.NEW_REGISTRATION);
                } else {
                    sendRegistrationRequest(RegistrationStep.RE_REGISTRATION);
                }
            }
        } else if (RegistrationAction.UN_REGISTER == action) {
            sendRegistrationRequest(RegistrationStep.UN_REGISTRATION);
        }
    }

    // true - if the stored token is missing or the token or DID(CompanyUserId) changed
    private boolean isRegistrationChanged() {
        final VoxoxApp application = VoxoxApp.getInstance();
        final SessionManager session = SessionManager.INSTANCE;
        String fcmRegistrationToken = session.getPrimaryToken(application);
        // An empty primary token forces a new registration without the later comparisons.
        if (fcmRegistrationToken.isEmpty()) {
            return true;
        }

        // Example: primary token "x", pin secret "x" and a secondary token equal to the company
        // user id give false, which leads to RE_REGISTRATION; a changed pin secret gives true.
        if (!session.getPinSecret(application).equals(fcmRegistrationToken)) {
            return true;
        }

        String companyUserId = session.getCompanyUserId(application);
        if (!session.getSecondaryToken(application).equals(companyUserId)) {
            return true;
        }

        return false;
    }


    private void sendRegistrationRequest(RegistrationStep step) {
        if (RegistrationStep.NEW_REGISTRATION == step) {
            //Do unregister and register with new credential
            AppLog.debug("CloudPhoneBackendRegistration", "sendRegistrationRequest() : " + RegistrationStep.NEW_REGISTRATION);
            // Unregister runs first, so it sends the stored secondary, tertiary and primary tokens
            // before storeRegistrationParameters saves anything after a successful register.
            unregisterBackendServer();
            registerBackendServer();
        } else if (RegistrationStep.RE_REGISTRATION == step) {
            //Do register with old credential
            final VoxoxApp application = VoxoxApp.getInstance();
            // Re-registration only re-sends the request; it neither stores parameters nor updates
            // Mixpanel.
            String fcmRegistrationToken = SessionManager.INSTANCE.getPinSecret(application);
            AppLog.debug("CloudPhoneBackendRegistration", "sendRegistrationRequest() : " + RegistrationStep.RE_REGISTRATION);
            if (!TextUtils.isEmpty(fcmRegistrationToken)) {
                registerWithServer(fcmRegistrationToken);
            } else {
                AppLog.error("CloudPhoneBackendRegistration", "sendRegistrationRequest() : " + RegistrationStep.RE_REGISTRATION + "  NO token!");
            }
        } else if (RegistrationStep.UN_REGISTRATION == step) {
            //Do unregister
            AppLog.debug("CloudPhoneBackendRegistration", "sendRegistrationRequest() : " + RegistrationStep.UN_REGISTRATION);
            unregisterBackendServer();
        } else {
            AppLog.warn("CloudPhoneBackendRegistration", "sendRegistrationRequest() : error action NOT supported = " + step);
        }
    }

    private void registerBackendServer() {
        AppLog.debug("CloudPhoneBackendRegistration", "registerBackendServerAndStoreParameters() : called");
        final VoxoxApp application = VoxoxApp.getInstance();
        String fcmRegistrationToken = SessionManager.INSTANCE.getPinSecret(application);
        // With an empty pin secret nothing is sent and no toast is shown.
        if (!TextUtils.isEmpty(fcmRegistrationToken)) {
            //HTTP Rest Request
            if (registerWithServer(fcmRegistrationToken)) {
                //set token to mixpanel as well
                storeRegistrationParameters(fcmRegistrationToken);
                registerMixpanelPushToken(application, fcmRegistrationToken);
            } else {
                // Reached when all five attempts failed, or when the company user id or
                // registration number was empty and no request was sent.
                DialogUtils.showLongToast(R.string.error_google_gcm_registration_failed);
            }
        }
    }

    // return true if REST request was success
    private boolean registerWithServer(final String fcmRegistrationToken) {
        final VoxoxApp application = VoxoxApp.getInstance();
        // If all five attempts fail, the waits are 1, 2, 4, 8 and 16 seconds, each plus up to one
        // second of random jitter, about 31 to 36 seconds in all. A sleep also follows the fifth
        // failure.
        final int maxRetry = 5;
        final int oneSecond = 1000;
        final Random random = new Random();
        boolean status = false;
        final SessionManager session = SessionManager.INSTANCE;
        final String companyUserId = session.getCompanyUserId(application);
        final String userKey = session.getRegistrationNumber(application);

        if (!TextUtils.isEmpty(companyUserId) && !TextUtils.isEmpty(userKey)) {
            final List<NameValuePair> params = ApiRequestBuilder.buildRegisterGcmTokenParams(companyUserId, userKey, fcmRegistrationToken);
            final String requestUrl = ApiUrls.getRestApiUrlNoSlash();
            // One request object runs on every attempt, so its stored body and status are those of
            // the last try.
            final RestfulHttpSyncRequest<?, ?> request =
                    new RestfulHttpSyncRequest<>(requestUrl, params, new GenericJsonResponseParser());
            //Exponential back-off
            for (int i = 0; i < maxRetry; i++) {
                int errorCode = request.execute();
                if (errorCode == 0) {
                    status = true;
                } else {
                    status = false;
                }
                if (status) {
                    break;
                }

                final int waitTime = (1 << i) * oneSecond;
                try {
                    // An interrupt is swallowed and the loop goes straight on to the next attempt.
                    Thread.sleep(waitTime + random.nextInt(oneSecond + 1));
                } catch (InterruptedException ignored) {
                }
            }
        }
        // When the company user id or registration number is empty, no request is sent and this
        // records false.
        registrationSucceeded = status;
        return status;
    }

    // hands the token over to the Mixpanel people profile
    private void registerMixpanelPushToken(Context context, String fcmRegistrationToken) {
        // getRoute550 supplies the project token that selects the MixpanelAPI instance.
        final String projectToken = SessionManager.INSTANCE.getRoute550(context);
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, projectToken);
        mixpanel.getPeople().setPushRegistrationId(fcmRegistrationToken);
    }

    /**
     * Method used to unregister from the backend server
     */
    private void unregisterBackendServer() {
        final VoxoxApp application = VoxoxApp.getInstance();
        final SessionManager session = SessionManager.INSTANCE;
        String companyUserId = session.getSecondaryToken(application);
        String userKey = session.getTertiaryToken(application);
        String fcmRegistrationToken = session.getPrimaryToken(application);

        // All three stored values must be non-empty; otherwise no request is sent and the stored
        // values stay as they are.
        if (!TextUtils.isEmpty(companyUserId) && !TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(fcmRegistrationToken)) {
            final List<NameValuePair> params = ApiRequestBuilder.buildUnregisterTokenParams(companyUserId, userKey, fcmRegistrationToken);
            final String requestUrl = ApiUrls.getRestApiUrlNoSlash();
            final RestfulHttpSyncRequest<?, ?> request =
                    new RestfulHttpSyncRequest<>(requestUrl, params, new GenericJsonResponseParser());
            final int errorCode = request.execute();
            if (errorCode == 0) {
                // Stored values are cleared only on code 0, so a failed unregister keeps them for
                // the next attempt.
                session.clearCardInfo(application);
            }
        }
    }

    /**
     * Method used to store registration parameters to the Local storage
     */
    private void storeRegistrationParameters(final String fcmRegistrationToken) {
        final VoxoxApp application = VoxoxApp.getInstance();
        final SessionManager session = SessionManager.INSTANCE;
        String companyUserId = session.getCompanyUserId(application);
        String userKey = session.getRegistrationNumber(application);
        // Runs only after a successful register and saves the token together with the company user
        // id and registration number read from the session at this moment.
        session.saveCardInfo(application, fcmRegistrationToken, companyUserId, userKey);
        AppLog.debug("CloudPhoneBackendRegistration", "storeRegistrationParameters() : companyUserId = " + companyUserId);
        AppLog.debug("CloudPhoneBackendRegistration", "storeRegistrationParameters() : userKey saved");
        AppLog.debug("CloudPhoneBackendRegistration", "storeRegistrationParameters() : fcmRegistrationToken saved");
    }

}
