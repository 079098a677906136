package com.belrorix.voxox.internal.pushnotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.workers.WorkScheduler;

import java.util.Map;

/**
 * Receives FCM data messages and registration token updates.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class FcmMessagingListenerService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     * @param message the message data
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data.size() > 0) {
            PushMessage msg = new PushMessage(data);
            PushNotificationHandler handler = new PushNotificationHandler();
            handler.processNotification(msg);
        }
    }

    /**
     * Called when the registration token is updated.
     @param token new token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SessionManager session = SessionManager.INSTANCE;
        session.saveEncodedPin(token);
        if (session.isSessionActive(this)) {
            WorkScheduler.INSTANCE.scheduleRegisterGcmToken(CloudPhoneRegistration.RegistrationAction.REGISTER);
        }
    }

}
