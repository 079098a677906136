package com.belrorix.voxox.ui.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.digi.omni.R;

import app.util2.PhoneNumberHelper;

import com.belrorix.voxox.internal.AvatarManager;
import com.belrorix.voxox.internal.CallData;
import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.Message2;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;
import com.belrorix.voxox.internal.datatypes.SmsMessage;
import com.belrorix.voxox.ui.adapters.MessageListAdapter;
import com.belrorix.voxox.ui.contacts.ContactsListActivity;
import com.belrorix.voxox.ui.contacts.ContactsListParentFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One SMS conversation with a phone number: the messages exchanged with it, older ones loaded
 * when scrolling to the top, and a compose box to reply.
 */
public class UniversalMessagingActivity extends AppCompatActivity
    implements MessageListAdapter.MessageActionListener
{
  /**
   * Local broadcast sent when the stored messages change. It is received only between onStart and
   * onStop.
   */
  private static final String MESSAGES_UPDATE_ACTION =
      "com.belrorix.voxox.internal.DatabaseManager.MESSAGES_DATASET_UPDATE_COMPLETE";
  private static final String FORWARD_MESSAGE_ID = "ForwardMessageId";
  private static final int FORWARD_REQUEST_CODE = 1010;

  private String contactPhoneNumber;
  private ListView messageList;
  private EditText composeText;
  private MessageListAdapter adapter;
  private long forwardMessageId;
  private boolean loadingMore;

  private final BroadcastReceiver messagesReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      MessagesManager.INSTANCE.refreshMessageView();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without a number there is no conversation to show.
    contactPhoneNumber = getIntent().getStringExtra("ContactPhoneNumber");
    if(TextUtils.isEmpty(contactPhoneNumber))
    {
      finish();
      return;
    }
    if(savedInstanceState != null)
    {
      // The id of the message being forwarded survives recreation, because the contact picker's
      // result may arrive in a new instance.
      forwardMessageId = savedInstanceState.getLong(FORWARD_MESSAGE_ID);
    }

    setContentView(R.layout.activity_universal_messaging);
    messageList = findViewById(R.id.UniversalMessaging_list);
    composeText = findViewById(R.id.UniversalMessaging_compose_text);
    findViewById(R.id.UniversalMessaging_send_button).setOnClickListener(view -> sendMessage());

    PhoneNumber phoneNumber = CallData.INSTANCE.findPhoneNumber(contactPhoneNumber);
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(phoneNumber != null && !TextUtils.isEmpty(phoneNumber.getName())
                         ? phoneNumber.getName()
                         : PhoneNumberHelper.formatForDisplay(contactPhoneNumber));
    }

    Bitmap contactPhoto = AvatarManager.INSTANCE.getMessagingAvatarForNumber(
        phoneNumber, AvatarManager.AvatarStyle.WithColor);
    adapter = new MessageListAdapter(this, R.layout.universal_messages_message_item,
                                     new ArrayList<>(), contactPhoto, this);
    messageList.setAdapter(adapter);
    messageList.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount)
      {
        // Reaching the top of a list that does not fit on the screen loads the previous page
        if(!loadingMore && firstVisibleItem == 0 && visibleItemCount < totalItemCount)
        {
          // Cleared in showMessages, so only one older-page fetch is pending at a time.
          loadingMore = true;
          MessagesRepository.INSTANCE.fetch(true);
        }
      }
    });

    MessagesViewModel viewModel = new ViewModelProvider(this).get(MessagesViewModel.class);
    viewModel.getMessages().observe(this, this::showMessages);
    // The query is set after observing, so the first list for this number reaches showMessages.
    viewModel.setQuery(contactPhoneNumber);

    if(getIntent().getBooleanExtra("PopupKeypad", false))
    {
      composeText.requestFocus();
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Registered in onStart and unregistered in onStop, always as a pair.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(messagesReceiver, new IntentFilter(MESSAGES_UPDATE_ACTION));
  }

  @Override
  protected void onStop()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesReceiver);
    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putLong(FORWARD_MESSAGE_ID, forwardMessageId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Leaving the picker without choosing also returns RESULT_OK, but without a number
    if(FORWARD_REQUEST_CODE == requestCode && RESULT_OK == resultCode
       && data != null && !TextUtils.isEmpty(data.getStringExtra("phoneNumber")))
    {
      // Sends the stored message id to the number chosen in the picker.
      Message2 message = Message2.newOutbound(SessionManager.INSTANCE.getAccountId(),
                                              data.getStringExtra("phoneNumber"),
                                              forwardMessageId);
      MessagesManager.INSTANCE.sendMessage(message);
    }
  }

  @Override
  public void onForward(long messageId)
  {
    forwardMessageId = messageId;
    Intent intent = new Intent(this, ContactsListActivity.class);
    intent.putExtra("ContactsActivity.ListMode",
                    ContactsListParentFragment.ContactsListMode.FORWARD_MESSAGE.ordinal());
    startActivityForResult(intent, FORWARD_REQUEST_CODE);
  }

  @Override
  public void onDelete()
  {
    MessagesManager.INSTANCE.refreshMessageView();
  }

  private void sendMessage()
  {
    String body = composeText.getText().toString();
    // A blank or whitespace-only body is not sent and stays in the box.
    if(TextUtils.isEmpty(body.trim()))
    {
      return;
    }

    // Reply from the number the contact wrote to, or else from the default sender ID
    String fromAddress = adapter.getLastReceivingNumber();
    if(TextUtils.isEmpty(fromAddress))
    {
      fromAddress = SessionManager.INSTANCE.getAccountId();
    }

    SmsMessage message = ((SmsMessage.Builder) new SmsMessage.Builder()
        .setDirection(Message2.MessageDirection.OUTBOUND)
        .setFromAddress(fromAddress)
        .setToAddress(contactPhoneNumber)
        .setBody(body))
        .build();
    MessagesManager.INSTANCE.sendMessage(message);
    // Cleared only after the message was handed to MessagesManager.
    composeText.setText("");
  }

  private void showMessages(List<SmsMessage> messages)
  {
    // The repository is shared: a list left from another conversation is not shown
    if(messages == null || (!messages.isEmpty() && !PhoneNumberHelper.isSameNumber(
        messages.get(0).getDisplayAddress(), contactPhoneNumber)))
    {
      return;
    }

    // If the last received time is unchanged, only older messages were added above. Otherwise a
    // new message arrived at the bottom.
    int previousCount = adapter.getCount();
    boolean sameLast = previousCount > 0 && !messages.isEmpty()
        && adapter.getItem(previousCount - 1).getReceivedTime()
        == messages.get(messages.size() - 1).getReceivedTime();
    int firstVisible = messageList.getFirstVisiblePosition();

    // Notifications are off during clear and addAll so that the list refreshes only once.
    adapter.setNotifyOnChange(false);
    adapter.clear();
    adapter.addAll(messages);
    adapter.notifyDataSetChanged();
    // Cleared on every shown list, which allows the next older-page fetch.
    loadingMore = false;

    if(!sameLast)
    {
      // Jumps to the newest message at the bottom.
      messageList.setSelection(messages.size() - 1);
    }
    else if(messages.size() > previousCount)
    {
      // Older messages were added above: keep the same messages in view
      messageList.setSelection(firstVisible + messages.size() - previousCount);
    }
  }
}
