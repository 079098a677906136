package com.belrorix.voxox.ui.messages;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.belrorix.voxox.internal.datatypes.SmsMessage;

import java.util.List;

/**
 * ViewModel that is responsible to communicate with the repository to fetch messages.
 */
public class MessagesViewModel extends AndroidViewModel
{
  public MessagesViewModel(Application application)
  {
    super(application);
  }

  /**
   * Returns message list for the currently set conversation/query.
   */
  LiveData<List<SmsMessage>> getMessages()
  {
    return MessagesRepository.INSTANCE.getMessages();
  }

  /**
   * Sets the conversation that should be displayed on the screen.
   */
  void setQuery(String phoneNumber)
  {
    MessagesRepository.INSTANCE.setQuery(phoneNumber);
  }
}
