package app.util2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.utils.sip.SipDumpLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Builds the e-mail to support: app and device details, plus the call statistics and the debug log.
 */
public class SupportEmailBuilder {

    // the latest part of the debug log that the e-mail carries, so that the intent stays within the binder's buffer
    private static final int MAX_DEBUG_LOG_LENGTH = 100000;

    private final String subject;

    public SupportEmailBuilder() {
        this(null);
    }

    public SupportEmailBuilder(String subject) {
        this.subject = subject;
    }

    public Intent createIntent() {
        Context context = VoxoxApp.getInstance();
        String subjectText = TextUtils.isEmpty(subject) ? context.getString(R.string.support_email_subject) : subject;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
        intent.putExtra(Intent.EXTRA_TEXT, buildBody());
        return intent;
    }

    private String buildBody() {
        StringBuilder body = new StringBuilder();
        body.append("App version: ").append(BuildInfo.getAppVersion()).append('\n');
        body.append("Android version: ").append(BuildInfo.getReleaseVersion()).append('\n');
        body.append("Device: ").append(BuildInfo.getDeviceModel()).append('\n');
        String callLog = SipDumpLogger.getLog();
        if (!TextUtils.isEmpty(callLog)) {
            body.append('\n').append(callLog);
        }
        String debugLog = readDebugLog(VoxoxApp.getInstance());
        if (!TextUtils.isEmpty(debugLog)) {
            body.append('\n').append(debugLog);
        }
        return body.toString();
    }

    // the file that assets/logback.xml writes while debug logging is on
    private static String readDebugLog(Context context) {
        StringBuilder log = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(context.getFilesDir(), "debug.log")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            // nothing logged yet
        }
        return log.substring(Math.max(0, log.length() - MAX_DEBUG_LOG_LENGTH));
    }
}
