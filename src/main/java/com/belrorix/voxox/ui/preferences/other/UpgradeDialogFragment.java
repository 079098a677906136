/*
 * Builds a two-button alert that shows a caller-supplied message. Close only dismisses. Upgrade
 * opens promotionLink in a viewing activity when the link is non-empty, then dismisses either way.
 */
package com.belrorix.voxox.ui.preferences.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.digi.omni.R;

public class UpgradeDialogFragment extends DialogFragment {
	/**
	 * The message is stored in the arguments bundle rather than a field, so it is still there when
	 * the framework recreates the fragment and calls onCreateDialog again.
	 */
	public static UpgradeDialogFragment newInstance(String message) {
		UpgradeDialogFragment frag = new UpgradeDialogFragment();
		
		Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        
        return frag;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        
		final String promotionLink = "";
		
        Dialog dialog = new AlertDialog.Builder(getActivity())
        	.setTitle(R.string.reach_me_plan_upgrade_title)
            .setMessage(message)
            .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dismiss();
                }
            })
            .setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
    				// With an empty link no intent is started, but the dialog is still dismissed
    				// below.
    				if (!TextUtils.isEmpty(promotionLink)) {
    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promotionLink));
    					getActivity().startActivity(intent);
    				}
    				dismiss();
                }
            })
            .create();
        
        return dialog;
    }
}
