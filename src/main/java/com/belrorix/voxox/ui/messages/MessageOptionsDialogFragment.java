/*
 * Shows a caller-chosen list of message actions in a dialog and reports the tapped one through a
 * callback. newInstance stores the options and listener in fields, and onCreate dismisses at once
 * if the list is empty. onCreateDialog inflates the layout, finds the list view, then calls
 * populateOptions. That method turns each option into a label in the same order, so a tapped row's
 * position indexes straight back into the options list; the tap calls the listener and then closes
 * the dialog.
 */
package com.belrorix.voxox.ui.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.digi.omni.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which contains a dialog which is used to display message options in a dialog and report
 * which option (if any) was selected by the user.
 */
public class MessageOptionsDialogFragment extends DialogFragment
{
  public enum MessageOption
  {
    COPY_MESSAGE, RESEND_MESSAGE, DELETE_MESSAGE, FORWARD_MESSAGE
  };

  public interface OptionSelectedListener
  {
    void onOptionSelected(MessageOption option);
  }

  private ListView optionsListView;
  private OptionSelectedListener listener;
  /**
   * Starts empty, so a fragment built without newInstance reaches onCreate with no options and
   * dismisses itself.
   */
  private List<MessageOption> options = new ArrayList<>();

  public static MessageOptionsDialogFragment newInstance(List<MessageOption> options,
                                                         OptionSelectedListener listener)
  {
    MessageOptionsDialogFragment fragment = new MessageOptionsDialogFragment();
    // The options and listener are kept only in fields and are not put in the fragment's arguments
    // bundle.
    fragment.init(options, listener);
    return fragment;
  }

  private void init(List<MessageOption> options, OptionSelectedListener listener)
  {
    this.options = options;
    this.listener = listener;
  }

  private void populateOptions()
  {
    Activity activity = getActivity();
    Resources resources = activity.getResources();

    List<String> optionNames = new ArrayList<>();
    // Each option adds exactly one label, in list order, so label index i always matches
    // options.get(i); the switch covers all four enum values.
    for(MessageOption option : options)
    {
      switch(option)
      {
      case COPY_MESSAGE:
        optionNames.add(resources.getString(R.string.action_copy));
        break;
      case RESEND_MESSAGE:
        optionNames.add(resources.getString(R.string.prompt_action_resend));
        break;
      case DELETE_MESSAGE:
        optionNames.add(resources.getString(R.string.action_delete));
        break;
      case FORWARD_MESSAGE:
            optionNames.add(resources.getString(R.string.action_forward));
            break;
      }
    }

    ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(activity,
                                                       R.layout.message_options_item,
                                                             optionNames);
    optionsListView.setAdapter(optionsAdapter);
    optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The position maps back through the options list, not the labels, e.g. options
        // [DELETE_MESSAGE, COPY_MESSAGE] with row 1 tapped reports COPY_MESSAGE.
        listener.onOptionSelected(options.get(position));
        dismiss();
      }
    });
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Activity activity = getActivity();
    LayoutInflater inflater = activity.getLayoutInflater();
    // Inflated without a parent because the view is handed to the Dialog through setContentView
    // below.
    View dialog = inflater.inflate(R.layout.message_options_dialog, null);
    optionsListView = dialog.findViewById(R.id.messageOptionsListView);

    // Must follow the findViewById call, since populateOptions uses optionsListView.
    populateOptions();

    Dialog optionsDialog = new Dialog(activity);
    optionsDialog.setTitle(getString(R.string.prompt_message_options));
    optionsDialog.setContentView(dialog);
    // A tap outside the dialog closes it without calling the listener, so the caller gets no
    // selection.
    optionsDialog.setCanceledOnTouchOutside(true);

    return optionsDialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if(options.isEmpty())
    {
      dismiss();
    }
  }
}
