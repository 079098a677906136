/*
 * Tracks which output a call's audio goes to (earpiece, speaker, wired headset or Bluetooth) and
 * switches between them through AudioManager. The constructor registers three system broadcast
 * receivers and a SIP call-state listener. Their callbacks update shared fields (wired headset
 * state, Bluetooth headset flag, SCO state), and after most updates updateAudioRoute publishes the
 * route that getAudioRoute2 derives from those fields. When a call is confirmed, the audio mode is
 * switched and SCO is started if a headset is present. cleanup undoes the mode and speaker changes
 * and unregisters everything, so it ends an instance's life.
 */
package com.belrorix.voxox.internal.mediamanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util2.AppLog;
import app.util2.BuildInfo;

import com.belrorix.voxox.sip.CallStateListener;

import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * This class manages all types of audio output device used on the phone. They are Speakerphone,
 * Earpiece, WiredHeadset and Bluetooth.
 * There are three broadcast receiver that determine all changes in the audio settings.
 */

public class MediaManager {

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Audio mode read at construction; cleanup sets it back unless it is -2.
     */
    private int previousAudioMode;
    /**
     * Guards onCallConfirmed so its mode switch and SCO start run once, until cleanup resets it.
     */
    private boolean callConfirmed;
    /**
     * Holds WIRED_HEADSET_ON, WIRED_HEADSET_OFF or WIRED_HEADSET_STATE_INVALID; only the value 1
     * counts as a plugged headset when the route is derived.
     */
    private int wiredHeadsetState;
    /**
     * Set by headsetReceiver and refreshed from the adapter in onCallConfirmed; copied into each
     * published routing state.
     */
    private boolean bluetoothHeadsetConnected;

    //Output device state
    private static final int HEADSET = 2;
    /**
     * HEADSET and BLUETOOTH equal the route numbers 2 and 3 returned by getAudioRoute2, so routes
     * are compared against them directly.
     */
    private static final int BLUETOOTH = 3;
    private static final String TAG = "AudioRouter";
    /**
     * Local-only broadcast action; the extra under AUDIO_ROUTE_STATE carries an AudioRoutingState.
     */
    private static final String ACTION_AUDIO_ROUTE_BROADCAST = "com.belrorix.voxox.internal.mediamanager.AudioRouter.AUDIO_ROUTE_UPDATE";

    //Extra key of the broadcast audio routing state.
    private static final String AUDIO_ROUTE_STATE = "AUDIO_ROUTE_STATE";

    //State of the wired headset.
    private static final int WIRED_HEADSET_ON = 1;
    private static final int WIRED_HEADSET_OFF = 0;
    private static final int WIRED_HEADSET_STATE_INVALID = -1;

    /**
     * Only DISCONNECTED and CONNECTED come from scoReceiver; CONNECTING and DISCONNECTING are set
     * locally by startBluetoothSco and stopBluetoothSco before the system reports the result.
     */
    private static final int BLUETOOTH_SCO_STATE_DISCONNECTED = 0;
    private static final int BLUETOOTH_SCO_STATE_CONNECTED = 1;
    private static final int BLUETOOTH_SCO_STATE_CONNECTING = 2;
    private static final int BLUETOOTH_SCO_STATE_DISCONNECTING = 3;

    //Bluetooth SCO state stays -1 until the first SCO update.
    private int bluetoothScoState = -1;


    /**
     * A missing extra reads as 0 and is treated as disconnected. The connecting value and unknown
     * values leave bluetoothScoState as it was, but the route is republished in every case.
     */
    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent intent) {
            int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", 0);
            // Logging isInitialStickyBroadcast tells a replayed last value delivered on
            // registration apart from a fresh change.
            AppLog.debug(TAG,"mBluetoothScoReceiver.onReceive() : " + intent.getAction() + ", state = " +  + state + ", sticky broadcast = " + isInitialStickyBroadcast());

            switch (state) {
                case 0:
                    AppLog.debug(TAG,"mBluetoothScoReceiver.onReceive() : SCO_AUDIO_STATE_DISCONNECTED");
                    bluetoothScoState = BLUETOOTH_SCO_STATE_DISCONNECTED;
                    break;
                case 1:
                    AppLog.debug(TAG,"mBluetoothScoReceiver.onReceive() : SCO_AUDIO_STATE_CONNECTED");
                    bluetoothScoState = BLUETOOTH_SCO_STATE_CONNECTED;
                    break;
                case 2:
                    AppLog.debug(TAG,"mBluetoothScoReceiver.onReceive() : SCO_AUDIO_STATE_CONNECTING");
                    break;
                default:
                    AppLog.error(TAG,"mBluetoothScoReceiver.onReceive() : Invalid state!");
                    break;
            }

            AppLog.debug(TAG,"mBluetoothScoReceiver.onReceive() : " + "Bluetooth Sco State = " + bluetoothScoState);
            updateAudioRoute();
        }
    };


    /**
     * Only the connected and disconnected states republish the route; the two transitional states
     * just clear the flag, so listeners see no update until the change completes.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent intent) {
            int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
            AppLog.debug(TAG,"mBluetoothHeadsetReceiver.onReceive() : " + intent.getAction() + ", state = " +  state + ", sticky broadcast = " + isInitialStickyBroadcast());

            switch (state) {
                case 0:
                    AppLog.debug(TAG,"mBluetoothHeadsetReceiver.onReceive() : STATE_DISCONNECTED");
                    bluetoothHeadsetConnected = false;
                    updateAudioRoute();
                    break;
                case 1:
                    AppLog.debug(TAG,"mBluetoothHeadsetReceiver.onReceive() : STATE_CONNECTING");
                    bluetoothHeadsetConnected = false;
                    break;
                case 2:
                    AppLog.debug(TAG,"mBluetoothHeadsetReceiver.onReceive() : STATE_CONNECTED");
                    bluetoothHeadsetConnected = true;
                    updateAudioRoute();
                    break;
                case 3:
                    AppLog.debug(TAG,"mBluetoothHeadsetReceiver.onReceive() : STATE_DISCONNECTING");
                    bluetoothHeadsetConnected = false;
                    break;
                default:
                    AppLog.debug(TAG,"mBluetoothHeadsetReceiver.onReceive() : Invalid state!");
                    break;
            }
        }
    };

    /**
     * A missing state extra reads as 0 (unplugged); any value other than 0 or 1 marks the state
     * invalid, which the route logic treats like unplugged.
     */
    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", 0);
            int microphone = intent.getIntExtra("microphone", 0);
            String name = intent.getStringExtra("name");
            AppLog.debug(TAG,"mWiredHeadsetReceiver.onReceive : action =" + intent.getAction() + ", state = " + state + ", microphone = " + microphone + ", name = " + name + ", sticky broadcast = " + isInitialStickyBroadcast());

            switch (state) {
                case 0:
                    AppLog.debug(TAG,"mWiredHeadsetReceiver.onReceive : Headset Unplugged");
                    wiredHeadsetState = WIRED_HEADSET_OFF;
                    break;
                case 1:
                    AppLog.debug(TAG,"mWiredHeadsetReceiver.onReceive : Headset plugged");
                    wiredHeadsetState = WIRED_HEADSET_ON;
                    break;
                default:
                    AppLog.debug(TAG,"mWiredHeadsetReceiver.onReceive : Invalid state");
                    wiredHeadsetState = WIRED_HEADSET_STATE_INVALID;
                    break;
            }

            updateAudioRoute();
        }
    };


    /**
     * The parent's handling runs first, then a confirmed call triggers onCallConfirmed; repeated
     * confirmations are ignored by its callConfirmed guard.
     */
    private final CallStateListener sipEventsReceiver = new CallStateListener() {
        @Override
        public void onCallStateChanged(int callId, String accId, pjsip_inv_state invState, long remoteContactUri, boolean toBeConnected, boolean connected) {
            super.onCallStateChanged(callId, accId, invState, remoteContactUri, toBeConnected, connected);

            AppLog.debug(TAG,"mSipEventsReceiver.onCallState() : callId = " + callId);

            // 5 is the confirmed call state
            if (invState.swigValue() == 5) {
                onCallConfirmed();
            }
        }
    };


    /**
     * MediaManager Constructor used to initiate all the receivers in order to get all media info and audio broadcasts.
     *
     * @param context Current Application Context.
     */

    public MediaManager(Context context) {
        this.context = context;
        previousAudioMode = -2; //don't know
        wiredHeadsetState = WIRED_HEADSET_OFF;

        // audioManager and context must be set before the receivers are registered, because an
        // initial sticky delivery calls updateAudioRoute at once.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        previousAudioMode = audioManager.getMode();
        sipEventsReceiver.register(context);
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        context.registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * Returns true only when an adapter is found, it is enabled and the HEADSET profile is
     * connected. Every exception while finding the adapter returns false, and an exception from
     * the profile query keeps STATE_DISCONNECTED, which also yields false.
     */
    private boolean hasBluetoothHeadset() {

        BluetoothAdapter bluetoothAdapter;

        // Older releases use the static default adapter; later ones get it from the
        // BluetoothManager system service.
        if (!BuildInfo.isJellyBeanMr2OrLater()) {
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                AppLog.error(TAG,"hasBluetoothHeadset() : BluetoothAdapter.getDefaultAdapter exception");
                return false;
            }
        } else {
            try {
                BluetoothManager service = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = service.getAdapter();
            } catch (Exception e1) {
                AppLog.error(TAG,"hasBluetoothHeadset() : BluetoothManager.getAdapter exception");
                return false;
            }
        }

        if (bluetoothAdapter == null) {
            return false;
        }

        int state = BluetoothProfile.STATE_DISCONNECTED;
        try {
            state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        } catch (Exception e) {
            AppLog.error(TAG,"BluetoothAdapter.getProfileConnectionState exception");
        }
        return bluetoothAdapter.isEnabled() && (state == BluetoothProfile.STATE_CONNECTED);
    }

    private boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    private void startBluetoothSco() {
        // Skips the request while SCO is already connected or connecting, so repeated calls do not
        // restart it.
        if (BLUETOOTH_SCO_STATE_CONNECTED != bluetoothScoState && BLUETOOTH_SCO_STATE_CONNECTING != bluetoothScoState) {
            if (!audioManager.isBluetoothScoOn()) {
                // State is marked CONNECTING before the request, so getAudioRoute2 keeps reporting
                // the old route until scoReceiver reports CONNECTED.
                bluetoothScoState = BLUETOOTH_SCO_STATE_CONNECTING;
                AppLog.debug(TAG,"startBluetoothSco() : turning Bluetooth SCO on...");
                try {
                    audioManager.startBluetoothSco();
                    // Speakerphone is turned off so it does not stay active while audio moves to
                    // the headset.
                    audioManager.setSpeakerphoneOn(false);
                } catch (NullPointerException e) {
                    AppLog.error(TAG,"startBluetoothSco() : failed. no bluetooth device connected.");
                }
            } else {
                // AudioManager already reports SCO on, so the local state is brought in line
                // without a new request.
                bluetoothScoState = BLUETOOTH_SCO_STATE_CONNECTED;
                AppLog.debug(TAG,"startBluetoothSco() : Bluetooth already on !!");
            }
        } else {
            AppLog.debug(TAG,"startBluetoothSco() : Bluetooth already turned on or turning on !!");
        }

    }

    private void stopBluetoothSco() {
        if (!audioManager.isBluetoothScoOn()) {
            AppLog.error(TAG,"stopBluetoothSco() : Unable to stop BT SCO since it is already disabled!");
        } else {
            AppLog.debug(TAG,"stopBluetoothSco(): turning BT SCO off...");
            // Only marks DISCONNECTING; the final DISCONNECTED state arrives later through
            // scoReceiver.
            bluetoothScoState = BLUETOOTH_SCO_STATE_DISCONNECTING;
            audioManager.stopBluetoothSco();
        }

    }

    /**
     * Adjust Volume as per the audio output requirement.
     * @param direction Used to adjust the direction of the Volume. Whether to decrease or increase.
     */
    public void adjustVolume(int direction) {
        // On the Bluetooth route stream 6 is adjusted; every other route uses STREAM_VOICE_CALL.
        // FLAG_SHOW_UI shows the system volume panel.
        int currentRoute = getAudioRoute2();
        int stream;
        if (BLUETOOTH == currentRoute) {
            stream = 6;
        } else {
            stream = AudioManager.STREAM_VOICE_CALL;
        }
        audioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Determines the current audio route and broadcasts it to local listeners.
     */
    public void updateAudioRoute() {
        // Whether a wired headset is plugged is reported separately from the route: with a headset
        // plugged and speakerphone on, the state has wiredPlugged true, speaker true and
        // wiredHeadset false.
        boolean headsetAvailable = 1 == wiredHeadsetState;
        boolean bluetoothHeadsetConnected = this.bluetoothHeadsetConnected;
        int currentRoute = getAudioRoute2();
        boolean speaker = 1 == currentRoute;
        boolean bluetooth = 3 == currentRoute;
        boolean wiredHeadset = 2 == currentRoute;
        AudioRoutingState.AudioRoutingStateBuilder builder = new AudioRoutingState.AudioRoutingStateBuilder();
        builder.setBluetoothHeadsetConnected(bluetoothHeadsetConnected);
        builder.setBluetooth(bluetooth);
        builder.setSpeaker(speaker);
        builder.setWiredPlugged(headsetAvailable);
        builder.setWiredHeadset(wiredHeadset);
        AudioRoutingState build = builder.build();


        Intent intent = new Intent(ACTION_AUDIO_ROUTE_BROADCAST);
        intent.putExtra(AUDIO_ROUTE_STATE, build);

        // Sent through LocalBroadcastManager, so only receivers inside this app get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Called to cleanup all references.
     */
    public void cleanup() {

        // Resetting the guard lets a later confirmed call switch the mode again.
        callConfirmed = false;

        AppLog.debug(TAG,"cleanup() : mPreviousAudioMode = " + previousAudioMode);

        // restore previous audio mode
        if (-2 != previousAudioMode) {
            AppLog.debug(TAG,"cleanup() : reset AudioManager to previous mode = " + previousAudioMode);
            // Done before the receivers are removed; since unregisterReceiver throws for a
            // receiver that is not registered, cleanup must run only once per instance.
            audioManager.setMode(previousAudioMode);
        }
        audioManager.setSpeakerphoneOn(false);

        stopBluetoothSco();

        sipEventsReceiver.unregister(context);
        context.unregisterReceiver(scoReceiver);
        context.unregisterReceiver(headsetReceiver);
        context.unregisterReceiver(wiredHeadsetReceiver);
    }

    /**
     * Enables Bluetooth as audio output device.
     * @return Returns -1 if no Bluetooth headset is connected or 0 if Bluetooth SCO is started.
     */
    public int enableBluetoothSco() {
        AppLog.debug(TAG,"enableBluetoothSco() : called");

        // Returns 0 even when SCO is already on or starting; the route broadcast follows from
        // scoReceiver once the SCO state changes, not from this method.
        if (!hasBluetoothHeadset()) {
            return -1;
        }

        startBluetoothSco();
        return 0;
    }

    /**
     * Enables the Earpiece as the audio output.
     * @return Returns -1 if connected to a headset or isn't able to enable the earpiece.
     * 0 if successfully connected to the earpiece.
     */
    public int enableEarpiece() {

        AppLog.debug(TAG,"enableEarpiece() : called ");

        // Without telephony there is no earpiece, and getAudioRoute2 would report speaker instead.
        if (!hasTelephony()) {
            return -1;
        }

        int currentRoute = getAudioRoute2();
        // A wired headset in use takes priority over the earpiece. With a headset plugged but
        // speakerphone on, the route is 1, so this check passes and turning the speaker off makes
        // the route 2 (headset), even though 0 is returned.
        if (HEADSET == currentRoute) {
            return -1;
        }

        if (BLUETOOTH == currentRoute) {
            stopBluetoothSco();
        }

        audioManager.setSpeakerphoneOn(false);
        updateAudioRoute();
        return 0;
    }

    /**
     * Enables the Speaker as the audio output.
     */
    public void enableSpeaker() {
        AppLog.debug(TAG,"enableSpeaker() : called");

        // SCO is stopped first because getAudioRoute2 ranks Bluetooth above speaker; with SCO
        // still on, turning on speakerphone would not change the reported route.
        if (BLUETOOTH == getAudioRoute2()) {
            stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(true);
        updateAudioRoute();
    }

    /**
     * Used to determine the current Audio Output Route.
     * @return Returns 0 for Earpiece, 1 for Speaker,
     * 2 for WiredHeadSet, 3 for Bluetooth Device.
     */
    public int getAudioRoute2() {
        int route;
        // Bluetooth wins when either the local state says CONNECTED or AudioManager reports SCO
        // on. Otherwise the order is speaker, then wired headset, then earpiece; devices without
        // telephony fall back to speaker.
        if (BLUETOOTH_SCO_STATE_CONNECTED != bluetoothScoState && !audioManager.isBluetoothScoOn()) {
            if(audioManager.isSpeakerphoneOn()) {
                route = 1;
                AppLog.debug(TAG, "getAudioRoute() : SPEAKER");
            } else {
                if(wiredHeadsetState == 1) {
                    route = 2;
                    AppLog.debug(TAG, "getAudioRoute() : HEADSET");
                } else {
                    //Default Earpiece Mode
                    if (hasTelephony()) {
                        route = 0;
                        AppLog.debug(TAG, "getAudioRoute() : EARPIECE");
                    } else {
                        route = 1;
                        AppLog.debug(TAG, "getAudioRoute() : SPEAKER");
                    }
                }
            }
        } else {
            route = BLUETOOTH;
            AppLog.debug(TAG,"getAudioRoute() : BLUETOOTH");
        }

        return route;
    }

    /**
     * Used to determine the current Output SampleRate.
     * @return Returns either Null if not able to identify the OutputSampleRate or
     * returns the OutputSampleRate.
     */
    public String getOutputSampleRate() {
        // Returns null before Jelly Bean MR1; on later releases the value comes straight from the
        // platform property.
        return BuildInfo.isJellyBeanMr1OrLater()?audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE"):null;
    }

    /**
     * Determines Changes when the call is Confirmed.
     */
    public void onCallConfirmed() {
        AppLog.debug(TAG,"onCallConfirmed() : mPreviousAudioMode=" + previousAudioMode);
        if (!callConfirmed) {
            // Sets the audio mode to 3 once per confirmed call; the mode read in the constructor
            // is restored by cleanup.
            audioManager.setMode(3);

            callConfirmed = true;
            // The Bluetooth flag is refreshed from the adapter here because the headset may have
            // connected before the receiver was registered.
            bluetoothHeadsetConnected = hasBluetoothHeadset();
            if (bluetoothHeadsetConnected) {
                AppLog.debug(TAG,"onCallConfirmed() : calling to startBluetoothSco()");
                startBluetoothSco();
            }
            // The route is published even when SCO is only starting; the CONNECTED update follows
            // from scoReceiver.
            updateAudioRoute();
        }
    }
}
