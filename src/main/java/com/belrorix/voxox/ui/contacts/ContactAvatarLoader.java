package com.belrorix.voxox.ui.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list avatars off the main thread: the loading bitmap is shown at once, the loaded one replaces it
 * when the row still shows the same data. Loaded avatars are kept in a memory cache; the work can be paused
 * while the list flings.
 */
public abstract class ContactAvatarLoader {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<Object, Bitmap> memoryCache = new LruCache<>(100);
    private final Object pauseLock = new Object();
    private final int imageSize;
    private final Bitmap loadingBitmap;
    private boolean pauseWork;

    public ContactAvatarLoader(FragmentActivity activity, int imageSize, Bitmap loadingBitmap) {
        this.imageSize = imageSize;
        this.loadingBitmap = loadingBitmap;
    }

    /**
     * Loads the avatar for the given data; runs on a worker thread.
     *
     * @return the avatar, or null to keep the loading bitmap
     */
    protected abstract Bitmap loadBitmap(Object data);

    public int getImageSize() {
        return imageSize;
    }

    /**
     * The contact's photo or initials for a phone number, or the default calling avatar when the number
     * is not a contact, scaled to the given size.
     */
    public Bitmap loadAvatar(Context context, String phoneNumber, int size) {
        final PhoneNumber number = CallData.INSTANCE.findPhoneNumber(phoneNumber);
        final Bitmap avatar;
        if (number != null && number.hasValidAndroidId()) {
            avatar = AvatarManager.INSTANCE.getContactAvatarById(number.getAndroidId(), number.getName(),
                    AvatarManager.AvatarStyle.WithColor);
        } else {
            avatar = AvatarManager.INSTANCE.getCallingAvatar(AvatarManager.AvatarStyle.WithColor);
        }
        if (avatar == null || size <= 0 || (avatar.getWidth() == size && avatar.getHeight() == size)) {
            return avatar;
        }
        return Bitmap.createScaledBitmap(avatar, size, size, true);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }

    public void loadImage(final Object data, final ImageView imageView) {
        imageView.setTag(data);
        final Bitmap cached = data == null ? null : memoryCache.get(data);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageBitmap(loadingBitmap);
        if (data == null) {
            return;
        }
        EXECUTOR.execute(() -> {
            waitWhilePaused();
            final Bitmap bitmap = loadBitmap(data);
            if (bitmap != null) {
                memoryCache.put(data, bitmap);
                mainHandler.post(() -> {
                    if (data.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private void waitWhilePaused() {
        synchronized (pauseLock) {
            while (pauseWork) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
