package com.belrorix.voxox.ui.calling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.ui.calls.CallCardAvatarCache;

import app.util2.AppUtils;
import app.util2.PhoneNumberHelper;

public class EndCallCardActivity extends Activity {
    private ImageView avatarView;
    private TextView contactNameView;
    private TextView durationView;

    private void scheduleFinish() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CallCardAvatarCache.setBitmap(null);
                EndCallCardActivity.this.finish();
            }
        }, 3500);
    }

    private void showAvatar() {
        Bitmap bitmap = CallCardAvatarCache.getBitmap();
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_call_card);

        Intent in = getIntent();
        String totalTime = in.getStringExtra("totalTime");
        String callerNumber = in.getStringExtra("number");
        String callerName = PhoneNumberHelper.formatForDisplay(in.getStringExtra("name"));

        // Initialize UI
        avatarView = (ImageView) findViewById(R.id.EndCallCard_avatar);
        contactNameView = (TextView) findViewById(R.id.EndCallCard_contact_name_display_name);
        durationView = (TextView) findViewById(R.id.EndCallCard_duration);
        contactNameView.setText(callerName);
        durationView.setText(totalTime);


        // With a number, the avatar is only shown for a known contact.
        if (!TextUtils.isEmpty(callerNumber)) {
            if (CallData.INSTANCE.findPhoneNumber(callerNumber) != null) {
                showAvatar();
            }
        } else {
            showAvatar();
        }

        // self destruct after some time
        scheduleFinish();


        AppUtils.setTransparentStatusBar(this);
    }

    @Override
    public void onBackPressed() {
        // disable back button
    }
}
