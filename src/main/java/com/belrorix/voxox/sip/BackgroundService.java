/*
 * Base service that keeps the CPU awake with a partial wake lock from creation to destruction and
 * owns one high-priority worker thread. Subclasses queue work onto that thread through
 * postToWorker, where it runs in order.
 */
package com.belrorix.voxox.sip;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

class BackgroundService extends Service {
    private HandlerThread workerThread;
    private Handler workerHandler;
    private PowerManager.WakeLock wakeLock;

    /**
     * Callable only after onCreate has built the handler; earlier calls hit a null handler.
     */
    protected void postToWorker(Runnable task) {
        workerHandler.post(task);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();

        workerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_FOREGROUND);
        workerThread.setPriority(Thread.MAX_PRIORITY);
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending tasks are dropped before quitting so none start during teardown; the wake lock
        // is released last.
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quit();
        wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so this service only runs when started.
        return null;
    }
}
