package com.belrorix.voxox.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.util.Permissions;
import app.util2.MixpanelTracker;

import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.pushnotification.PushMessage;
import com.belrorix.voxox.test.ApiServerRule;
import com.belrorix.voxox.test.SipServiceDriver;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;

/**
 * Calls as the app makes them: through SipCallsStateMachine and SipCommands into SipService, which runs them on
 * the pjsua2 stand-in and sends the push-call requests to the replacement REST server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VoxoxApp.class)
public class SipServiceTest {
    private static final String NUMBER = "+13105550123";

    @Rule
    public final ApiServerRule rule = new ApiServerRule();

    private final CallRegistry registry = CallRegistry.INSTANCE;
    private Application app;
    private ApiServer.User user;
    private SipServiceDriver service;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Permissions.REQUIRED_PERMISSIONS);
        user = rule.signIn("sam@example.com", "secret");
        SessionManager.INSTANCE.dismissFirstCallPrompt(app);
        service = new SipServiceDriver(app);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void placedCallIsConfirmedThenHungUp() throws Exception {
        SipCall call = placeCall();
        int callId = call.getSipCallInfo().getCallId();
        assertTrue(Call.lookup(callId).dump(true, "").contains("audio PJSUA_CALL_MEDIA_ACTIVE, microphone on"));

        SipCallsStateMachine.INSTANCE.showCallNotification(app, call.getSipCallInfo());
        service.await(() -> call.getSipCallInfo().isDisconnected());
        assertNull(Call.lookup(callId));
    }

    @Test
    public void farEndHangUpEndsTheCall() throws Exception {
        SipCall call = placeCall();
        Call.lookup(call.getSipCallInfo().getCallId()).remoteHangup();
        service.await(() -> call.getSipCallInfo().isDisconnected() && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pushCallRingsAndIsAnswered() throws Exception {
        ApiServer.LiveCall live = ringingPushCall();

        SipCommands.sendConnectCall(app, live.httpListenerId, SipCall.PendingAction.ACCEPT_CALL_PENDING);
        SipCall call = registry.findByListenerId(live.httpListenerId);
        service.await(() -> "answered".equals(live.state));
        assertTrue(call.getSipCallInfo().isConnected());
        assertEquals(SipCall.PendingAction.NONE, call.getPendingAction());
    }

    @Test
    public void pushCallIsDeclined() throws Exception {
        ApiServer.LiveCall live = ringingPushCall();

        SipCallsStateMachine.INSTANCE.restoreCallUi();
        service.await(() -> "declined".equals(live.state));
        assertTrue(registry.findByListenerId(live.httpListenerId).getSipCallInfo().isDeclined());
    }

    @Test
    public void muteStopsTheMicrophone() throws Exception {
        SipCall call = placeCall();
        int callId = call.getSipCallInfo().getCallId();

        SipCommands.toggleCallMute(app, callId);
        service.await(() -> call.getSipCallInfo().isMediaReady());
        assertTrue(Call.lookup(callId).dump(true, "").contains("microphone off"));
    }

    @Test
    public void dtmfDigitsReachTheCall() throws Exception {
        SipCall call = placeCall();
        int callId = call.getSipCallInfo().getCallId();

        SipCommands.sendDtmf(app, callId, "5");
        SipCommands.sendDtmf(app, callId, "#");
        service.await(() -> Call.lookup(callId).dump(true, "").endsWith("DTMF sent: 5#"));
    }

    @Test
    public void secondCallHoldsTheFirstUntilItEnds() throws Exception {
        ApiServer.LiveCall live = answer(ringingPushCall());
        SipCall first = registry.findByListenerId(live.httpListenerId);

        SipCall second = placeCall();
        service.await(() -> first.getSipCallInfo().isRouted() && live.held);

        SipCallsStateMachine.INSTANCE.showCallNotification(app, second.getSipCallInfo());
        service.await(() -> !first.getSipCallInfo().isRouted() && !live.held);
    }

    @Test
    public void transferSendsTheCallToTheNumber() throws Exception {
        ApiServer.LiveCall live = answer(ringingPushCall());

        SipCommands.transferCall(app, registry.findByListenerId(live.httpListenerId).getSipCallInfo().getCallId(), NUMBER);
        service.await(() -> "transferred".equals(live.state));
        assertEquals(NUMBER, live.transferredTo);
    }

    @Test
    public void recordingIsToggled() throws Exception {
        ApiServer.LiveCall live = answer(ringingPushCall());
        SipCall call = registry.findByListenerId(live.httpListenerId);

        SipCommands.toggleCallRecording(app, call.getSipCallInfo().getCallId());
        service.await(() -> call.getSipCallInfo().isRecording());
        SipCommands.toggleCallRecording(app, call.getSipCallInfo().getCallId());
        service.await(() -> !call.getSipCallInfo().isRecording());
    }

    @Test
    public void answeringASecondCallHoldsTheFirstAndBothMerge() throws Exception {
        ApiServer.LiveCall first = answer(ringingPushCall());
        ApiServer.LiveCall second = ringingPushCall();
        SipCall held = registry.findByListenerId(first.httpListenerId);

        SipCommands.toggleCallHold(app, held.getSipCallInfo().getCallId());
        answer(second);
        service.await(() -> held.getSipCallInfo().isRouted() && first.held);

        SipCommands.sendMergeCalls(app);
        SipCall joined = registry.findByListenerId(second.httpListenerId);
        service.await(joined::isConference);
        assertEquals(Collections.singletonList(first.httpListenerId), joined.getListeners());
        assertEquals(Arrays.asList(second.httpListenerId, first.httpListenerId), rule.server().getConference(second.conferenceId));
    }

    private SipCall placeCall() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SipCallsStateMachine.INSTANCE.callWithListener(activity, NUMBER, MixpanelTracker.CallSource.KEYPAD);
        SipCall call = registry.getPreferredEntry();
        service.await(() -> call.getSipCallInfo().isConnected() && call.getSipCallInfo().getRoutingState() == 1);
        return call;
    }

    private ApiServer.LiveCall ringingPushCall() throws Exception {
        ApiServer.LiveCall live = rule.server().addLiveCall(user, "+13105550150", user.did, true);
        String data = "{\"httpListenerId\":\"" + live.httpListenerId + "\",\"sipAddress\":\"pushcall" + live.httpListenerId
                + "@localhost\",\"callerExt\":\"150\",\"ringDuration\":\"30000\"}";
        Constructor<PushMessage> push = PushMessage.class.getDeclaredConstructor(Map.class);
        push.setAccessible(true);
        SipCallsStateMachine.INSTANCE.handlePushCall(app, push.newInstance(Collections.singletonMap("data", data)));
        service.await(() -> {
            Intent screen = shadowOf(app).peekNextStartedActivity();
            return screen != null && "com.digi.omni.phone.action.INCALL".equals(screen.getAction());
        });
        assertTrue(registry.findByListenerId(live.httpListenerId).getSipCallInfo().isRinging());
        return live;
    }

    private ApiServer.LiveCall answer(ApiServer.LiveCall live) throws InterruptedException {
        SipCommands.sendConnectCall(app, live.httpListenerId, SipCall.PendingAction.ACCEPT_CALL_PENDING);
        service.await(() -> "answered".equals(live.state) && registry.findByListenerId(live.httpListenerId).getSipCallInfo().getRoutingState() == 1);
        return live;
    }
}
