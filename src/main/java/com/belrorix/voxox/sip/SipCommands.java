/*
 * Turns call-control requests from the rest of the app into explicit Intents aimed at SipService,
 * one static method per command. Each method sets a fixed action string naming the command,
 * attaches its arguments as extras under fixed keys, and hands the Intent to sendCommand, which
 * passes it on to ServiceStarter.startService. No state is kept between calls. The only contract
 * is that the action strings and extra keys here match the ones the service reads, so renaming
 * either side alone breaks that command without any compile error.
 */
package com.belrorix.voxox.sip;

import android.content.Context;
import android.content.Intent;

import app.util2.ServiceStarter;
import com.belrorix.voxox.internal.pushnotification.PushMessage;

public class SipCommands {

    /**
     * Carries only the listener id of the call; the key "callHttpListenerId" is reused by every
     * command that names a call by listener id rather than by the int callId.
     */
    static void sendAcceptConnectCall(Context context, String callHttpListenerId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.acceptConnectCall");
        intent.putExtra("callHttpListenerId", callHttpListenerId);
        sendCommand(context, intent);
    }

    /**
     * volumeDirection is passed through as given with no range check here, so the receiving side
     * alone decides what each value means.
     */
    public static void sendAdjustVolume(Context context, int callId,
                                        int volumeDirection) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.adjustVolume");
        intent.putExtra("callId", callId);
        intent.putExtra("volumeDirection", volumeDirection);
        sendCommand(context, intent);
    }

    public static void sendBargeCall(Context context, String callHttpListenerId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.bargeCall");
        intent.putExtra("callHttpListenerId",
                callHttpListenerId);
        sendCommand(context, intent);
    }

    /**
     * The enum's ordinal, not its name, travels under the "eavesdropOnVoicemail" key, so
     * reordering or inserting SipCall.PendingAction constants changes the number sent for existing
     * constants, and the receiver must decode it with the same ordering; a null type throws
     * NullPointerException before anything is sent.
     */
    public static void sendConnectCall(Context context,
                                       String callHttpListenerId,
                                       SipCall.PendingAction type) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.connectCall");
        intent.putExtra("callHttpListenerId",
                callHttpListenerId);
        intent.putExtra("eavesdropOnVoicemail",
                type.ordinal());
        sendCommand(context, intent);
    }

    static void sendUserDeclineCall(Context context,
                                    String callHttpListenerId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.userDeclineCall");
        intent.putExtra("callHttpListenerId", callHttpListenerId);
        sendCommand(context, intent);
    }

    static void setIncallBubble(Context context, boolean visible) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.incallBubble");
        intent.putExtra("incallBubble", visible);
        sendCommand(context, intent);
    }

    static void routeAudio(Context context) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.audioRouting");
        sendCommand(context, intent);
    }

    /**
     * Both ids go under separate keys and neither is checked here, so the receiver gets exactly
     * the int values the caller passed, including zero or negative ones.
     */
    static void sendHangUpCall(Context context, int callId, int dummyCallId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.hangUpCall");
        intent.putExtra("callId", callId);
        intent.putExtra("dummyCallId", dummyCallId);
        sendCommand(context, intent);
    }

    public static void sendUserIgnoreCall(Context context,
                                          String callHttpListenerId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.userIgnoreCall");
        intent.putExtra("callHttpListenerId", callHttpListenerId);
        sendCommand(context, intent);
    }

    public static void sendMergeCalls(Context context) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.mergeCalls");
        sendCommand(context, intent);
    }

    /**
     * The caller's callId is stored under "dummyCallId", not "callId", which is the same key
     * sendHangUpCall uses for its second id.
     */
    static void sendMakeCall(Context context, int callId, String number) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.makeCall");
        intent.putExtra("number", number);
        intent.putExtra("dummyCallId", callId);
        sendCommand(context, intent);
    }

    /**
     * Unlike the other commands, this one also calls setPackage with the app's own package name.
     * The listener id is read from the push message, so a null msg throws NullPointerException
     * here instead of reaching the service.
     */
    static void sendPushCallReceived(Context context, PushMessage msg) {
        Intent intent = new Intent(context, SipService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("protocols.sip.SipServiceCommand.sipPushCallReceived");
        intent.putExtra("callHttpListenerId",
                msg.getHttpListenerId());
        sendCommand(context, intent);
    }

    static void sendReinviteCall(Context context, int callId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.reinviteCall");
        intent.putExtra("callId", callId);
        sendCommand(context, intent);
    }

    /**
     * Single funnel for every command, so a change to how the service is started applies to all of
     * them at once.
     */
    private static void sendCommand(Context context, Intent intent) {
        ServiceStarter.startService(context, intent);
    }

    /**
     * digits is sent as one string under "dtmf"; it is not split, trimmed or validated here.
     */
    public static void sendDtmf(Context context, int callId, String digits) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.sendDtmf");
        intent.putExtra("callId", callId);
        intent.putExtra("dtmf", digits);
        sendCommand(context, intent);
    }

    static void sendToVmConnectCall(Context context, String callHttpListenerId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.sendToVmConnectCall");
        intent.putExtra("callHttpListenerId",
                callHttpListenerId);
        sendCommand(context, intent);
    }

    public static void setBluetoothState(Context context, boolean bluetooth) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.setBluetoothState");
        intent.putExtra("bluetooth", bluetooth);
        sendCommand(context, intent);
    }

    public static void setSpeaker(Context context, boolean value) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.setSpeaker");
        intent.putExtra("speaker", value);
        sendCommand(context, intent);
    }

    /**
     * The httpUri parameter is stored under the "callHttpListenerId" key, the same key stopRing
     * uses, so callers must pass the value the service expects under that key.
     */
    public static void silenceRing(Context context, String httpUri) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.UserSilenceRing");
        intent.putExtra("callHttpListenerId", httpUri);
        sendCommand(context, intent);
    }

    static void stopRing(Context context, String httpListenerId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.StopRing");
        intent.putExtra("callHttpListenerId", httpListenerId);
        sendCommand(context, intent);
    }

    /**
     * Carries no extras; the action alone is the command, as with routeAudio and sendMergeCalls.
     */
    static void stopRingBack(Context context) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.StopRingBack");
        sendCommand(context, intent);
    }

    /**
     * The toggle commands send only the call id, not the wanted state, so the outcome depends on
     * the state the service holds when it handles the Intent.
     */
    public static void toggleCallHold(Context context, int callId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.callToggleHold");
        intent.putExtra("callId", callId);
        sendCommand(context, intent);
    }

    public static void toggleCallMute(Context context, int callId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.callToggleMute");
        intent.putExtra("callId", callId);
        sendCommand(context, intent);
    }

    public static void toggleCallRecording(Context context, int callId) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.toggleCallRecording");
        intent.putExtra("callId", callId);
        sendCommand(context, intent);
    }

    public static void transferCall(Context context,
                                    int callId,
                                    String number) {
        Intent intent = new Intent(context, SipService.class);
        intent.setAction("protocols.sip.SipServiceCommand.callTransfer");
        intent.putExtra("callId", callId);
        intent.putExtra("number", number);
        sendCommand(context, intent);
    }
}
