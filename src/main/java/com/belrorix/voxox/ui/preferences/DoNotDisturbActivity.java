/*
 * Screen with a single switch bound to the session's VoIP-call flag. The switch's starting state
 * is read from SessionManager, and each toggle writes the new state back with the application
 * context. The action bar's up arrow behaves like the back button.
 */
package com.belrorix.voxox.ui.preferences;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.digi.omni.R;
import com.belrorix.voxox.internal.SessionManager;

public class DoNotDisturbActivity extends AppCompatActivity
{
  private void updateDoNotDisturb(CompoundButton buttonView, boolean isChecked)
  {
      // The switch's checked state is stored as is, so checked means VoIP calls enabled;
      // buttonView is unused.
      SessionManager.INSTANCE.setVoipCallEnabled(getApplication(), isChecked);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_do_not_disturb);

    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.pref_do_not_disturb));
    }

    SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.DoNotDisturb_switch);
    // The switch is set before the listener is attached, so setting the starting state does not
    // write it back.
    switchCompat.setChecked(SessionManager.INSTANCE.isVoipCallEnabled());
    switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> updateDoNotDisturb(buttonView, isChecked));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(android.R.id.home == item.getItemId())
    {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
