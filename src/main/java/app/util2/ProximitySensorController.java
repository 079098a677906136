/*
 * Tracks whether something is close to the screen, either through a PowerManager wake lock or by
 * listening to a sensor and reporting near or far to a ProximityListener. The wake-lock path is
 * used when enabled is true, the platform is Jelly Bean MR1 or later and the device name does not
 * start with "MEKONG". On that path createWakeLock replaces the old lock with a new
 * non-reference-counted one and acquires it. Otherwise it registers or unregisters this object as
 * a sensor listener. Callers switch modes through updateWakeLock and finish with destroy;
 * setAlternativeOverlay is a separate static overlay-and-dim option.
 */
package app.util2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ProximitySensorController implements SensorEventListener {
    /**
     * Set only at construction; when false the sensor-listener path is used.
     */
    private boolean enabled;
    private final ProximitySensorController.ProximityListener listener;
    /**
     * Passed to wakeLock.release on newer platforms; updateWakeLock sets it only on its deactivate
     * branch, to 1 when orientation is 2 and to 0 otherwise.
     */
    private int releaseFlags;
    private final Sensor proximitySensor;
    private final SensorManager sensorManager;
    private int orientation;
    private final PowerManager powerManager;
    /**
     * Replaced on each createWakeLock call and set to null whenever the sensor-listener path is
     * taken.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Defaults enabled to true.
     */
    public ProximitySensorController(Context context, ProximitySensorController.ProximityListener listener) {
        this(context, listener, true);
    }

    /**
     * Acquires only when a lock exists and is not yet held; the other two cases only log a
     * warning.
     */
    public void acquireWakeLock() {
        AppLog.debug("Proximity", "acquireWakeLock() : Acquire wake up lock");
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        } else if (this.wakeLock == null) {
            AppLog.warn("Proximity", "acquireWakeLock() : mWakeLock = null !");
        } else {
            AppLog.warn("Proximity", "acquireWakeLock() : mWakeLock = " + this.wakeLock + ", is held = " + this.wakeLock.isHeld());
        }

    }

    private boolean canUseWakeLock() {
        return this.enabled && BuildInfo.isJellyBeanMr1OrLater() && !Build.DEVICE.toUpperCase().startsWith("MEKONG");
    }

    /**
     * getDefaultSensor returns null when the device lacks the requested sensor type.
     */
    public ProximitySensorController(Context context, ProximitySensorController.ProximityListener listener, boolean enabled) {
        this.releaseFlags = 0;
        this.listener = listener;
        this.sensorManager = (SensorManager)context.getSystemService("sensor");
        this.powerManager = (PowerManager)context.getSystemService("power");
        this.proximitySensor = this.sensorManager.getDefaultSensor(8);
        this.enabled = enabled;
    }

    // Fallback for devices without a usable proximity wake lock: a touch-blocking overlay with dimmed screen.
    public static void setAlternativeOverlay(final Activity activity, View overlay, boolean activate) {
        // A null overlay makes the call a no-op.
        if(overlay != null) {
            if(activate) {
                AppLog.debug("Proximity", "setAlternativeProximityOverlay() : alternative proximity sensor activated");
                overlay.setVisibility(View.VISIBLE);
                // Returning true consumes every touch, so controls under the overlay cannot be
                // pressed.
                overlay.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        return true;
                    }
                });
                overlay.setKeepScreenOn(false);
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Brightness near zero dims the screen and buttons, while FLAG_KEEP_SCREEN_ON
                // keeps the window awake.
                attributes.screenBrightness = 0.01F;
                attributes.buttonBrightness = 0.01F;
                window.setAttributes(attributes);
            } else {
                AppLog.debug("Proximity", "setAlternativeProximityOverlay() : alternative proximity sensor deactivated");
                overlay.setVisibility(View.GONE);
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WindowManager.LayoutParams attributes = window.getAttributes();
                // A value of -1 drops the override and returns to the normal brightness.
                attributes.screenBrightness = -1.0F;
                attributes.buttonBrightness = -1.0F;
                window.setAttributes(attributes);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void releaseWakeLock() {
        // On the wake-lock path only a held lock is released; on the sensor path the listener is
        // unregistered and the ProximityListener is told the state is not near.
        if(this.canUseWakeLock()) {
            if(this.wakeLock != null && this.wakeLock.isHeld()) {
                AppLog.debug("Proximity", "releaseWakeLock(): Releasing wake up lock");
                if(BuildInfo.isJellyBeanMr1OrLater()) {
                    this.wakeLock.release(this.releaseFlags);
                } else {
                    this.wakeLock.release();
                }
            }
        } else {
            AppLog.debug("Proximity", "releaseWakeLock(): Unregister sensor manager listener");
            this.sensorManager.unregisterListener(this);
            this.listener.onNearStateChanged(false);
        }

    }

    /**
     * With true, a lock is created with proximity; with false, releaseFlags is recomputed first
     * and a lock is created without it.
     */
    public void updateWakeLock(boolean activateForCalls) {
        boolean horizontal = false;
        if(this.orientation == 2) {
            horizontal = true;
        }

        AppLog.debug("Proximity", "updateWakelock() : Horizontal : " + horizontal + " and activate for calls " + activateForCalls);
        if(activateForCalls) {
            this.createWakeLock(true);
        } else {
            this.releaseFlags = horizontal?1:0;
            this.createWakeLock(false);
        }

    }

    public void createWakeLock(boolean withProximity) {
        // Releasing first lets go of the previous lock before the field is overwritten, and on the
        // sensor path resets the listener's near state.
        this.releaseWakeLock();
        if(this.canUseWakeLock()) {
            AppLog.debug("Proximity", "createWakeLock() : Setting wakelock with proximity " + withProximity);
            this.wakeLock = this.powerManager.newWakeLock(withProximity?32:536870913, "com.voicepass.InCallWakeLock");
            // Not reference-counted, so a single release frees it however often it was acquired.
            this.wakeLock.setReferenceCounted(false);
            this.acquireWakeLock();
        } else {
            this.wakeLock = null;
            if(this.sensorManager != null) {
                if(withProximity) {
                    AppLog.debug("Proximity", "createWakeLock() : Register sensor manager listener");
                    this.sensorManager.registerListener(this, this.proximitySensor, 3);
                } else {
                    AppLog.debug("Proximity", "createWakeLock() : Unregister sensor manager listener");
                    this.sensorManager.unregisterListener(this);
                }
            }
        }

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        if(event != null) {
            AppLog.debug("Proximity", "onSensorChanged() : " + event.values[0]);
            // Events are acted on only on the sensor path. Near means a reading from 0 up to but
            // not including 5, and below the sensor's maximum range, so with a maximum range of 5
            // a reading of 0 is near and 5 is far.
            if(!this.canUseWakeLock()) {
                float distance = event.values[0];
                boolean near = distance >= 0.0F && distance < 5.0F && distance < event.sensor.getMaximumRange();
                this.listener.onNearStateChanged(near);
            }
        }

    }

    /**
     * Unregisters after releasing, so the listener is removed on the wake-lock path as well.
     */
    public void destroy() {
        this.releaseWakeLock();
        if(this.sensorManager != null) {
            AppLog.debug("Proximity", "destroy() : Unregister sensor manager listener");
            this.sensorManager.unregisterListener(this);
        }

    }

    /**
     * Receives true for near and false for far; releaseWakeLock on the sensor path sends false.
     */
    public interface ProximityListener {
        void onNearStateChanged(boolean near);
    }
}
