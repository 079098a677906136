package com.belrorix.voxox.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrorix.voxox.internal.network.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.contacts.ContactsProvider;
import stubs.server.ApiServer;

/**
 * The README's start command: starts the replacement server, the contacts stand-in and the app in Robolectric,
 * the app's host here, then writes the first screen's visible texts and a picture of it under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port comes from the apiserver.port property, or a free one when unset.
        ApiServer server = new ApiServer(Integer.getInteger("apiserver.port", 0));
        server.addUser("demo", "demo1234", "+13105550100", "+13105550199");
        server.start();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        try {
            // The host is set before the first screen starts, so its requests reach this server.
            ApiUrls.setHost(RuntimeEnvironment.getApplication(), server.getHost());
            Activity activity = launch(RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            File out = new File("target/start");
            out.mkdirs();
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            Files.write(new File(out, "screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
            View root = activity.getWindow().getDecorView();
            // Needs a laid-out decor view. A zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("First screen: " + activity.getClass().getName() + " (server on " + server.getHost() + ")");
            System.out.print(texts);
        } finally {
            server.stop();
        }
    }

    /**
     * A launched activity that finishes after starting another is replaced by that one,
     * repeatedly, until an activity stays.
     */
    private static Activity launch(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Lets posted work run, so a start request made during setup is recorded.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return activity.isFinishing() && next != null ? launch(next) : activity;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown() also checks the ancestors, so hidden subtrees are skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. There is one line per text, in view tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
