/*
 * Keeps one shared, paged list of SMS messages for the phone number last set as the query.
 * setQuery resets the page size to 50 and posts the number, and the switchMap responds by starting
 * a load and handing back the same messagesResult object. fetch reads the query and limit and runs
 * LoadMessagesTask on the thread pool, which reads a cursor into SmsMessage objects and posts them
 * to messagesResult. fetch(true) grows the page by 50 only while the database count for the number
 * exceeds the current limit. An empty query is reported to analytics with a stack trace, and
 * nothing is loaded.
 */
package com.belrorix.voxox.ui.messages;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.MutableLiveData;

import com.belrorix.voxox.internal.MessagesManager;
import com.belrorix.voxox.internal.database.DatabaseManager;
import com.belrorix.voxox.internal.cursors.SmsCursor;
import com.belrorix.voxox.internal.datatypes.SmsMessage;

import app.util2.MixpanelTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository class that handles fetching messages in a paginated manner.
 */
public enum MessagesRepository
{
  /**
   * A single enum constant, so every MessagesViewModel reads and changes the same query, limit and
   * result.
   */
  INSTANCE;

  private final MutableLiveData<List<SmsMessage>> messagesResult = new MutableLiveData<>();
  private final MutableLiveData<String> query = new MutableLiveData<>();
  // Messages are loaded in pages of 50
  private int limit = 50;

  /**
   * Each new query value calls queryMessages, which starts a load and returns the same
   * messagesResult, so observers stay on one source across queries.
   */
  private final LiveData<List<SmsMessage>> messages =
      Transformations.switchMap(query, phoneNumber -> queryMessages(phoneNumber));

  private LiveData queryMessages(String phoneNumber)
  {
    refresh();
    return messagesResult;
  }

  LiveData<List<SmsMessage>> getMessages()
  {
    return messages;
  }

  public void refresh()
  {
    fetch(false);
  }

  /**
   * Synchronized because the limit is read and then grown here. Example: limit 50 and count 120
   * gives 100; the next call, with count 120 > 100, gives 150; after that 120 ≤ 150, so nothing
   * loads.
   */
  public synchronized void fetch(boolean next)
  {
    String queryText = query.getValue();
    // A snapshot of the limit, so the task gets a fixed page size even if the limit changes later.
    int queryLimit = limit;
    // Null or empty; this also happens if fetch runs before the posted query value has been
    // applied.
    if(TextUtils.isEmpty(queryText))
    {
      String stackTrace = Log.getStackTraceString(new Throwable());

      MixpanelTracker.getInstance().trackInvalidDeviceData(
          "MessagesRepository", "stacktrace",
          "stack trace = " + stackTrace);
      return;
    }

    boolean fetchNow = true;

    if(next)
    {
      DatabaseManager database = DatabaseManager.INSTANCE;
      int count = database.countContactsForNumber(queryText);
      if(count > limit)
      {
        queryLimit = limit + 50;
        limit = queryLimit;
      }
      else
      {
        fetchNow = false;
      }
    }

    if(fetchNow)
    {
      // The query text and limit are passed by value, so a later setQuery does not change a load
      // already started.
      new LoadMessagesTask(messagesResult, queryText, queryLimit)
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  public void clear()
  {
    // Only the list is emptied; the query and limit stay as they were.
    messagesResult.postValue(new ArrayList<>(0));
  }

  void setQuery(String phoneNumber)
  {
    // Reset before posting, so the refresh that the posted query triggers loads the first page of
    // 50.
    limit = 50;
    query.postValue(phoneNumber);
  }

  private static class LoadMessagesTask extends AsyncTask<Void, Void, Void>
  {
    private final MutableLiveData<List<SmsMessage>> result;
    private final String query;
    private final int limit;

    LoadMessagesTask(MutableLiveData<List<SmsMessage>> result, String query, int limit)
    {
      this.result = result;
      this.query = query;
      this.limit = limit;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
      List<SmsMessage> messages = new ArrayList<>();
      SmsCursor cursor =
          (SmsCursor) MessagesManager.INSTANCE.getMessagesCursor(query, limit);

      try
      {
        // For a null or empty cursor, the empty list made above is still posted.
        if(cursor != null && cursor.getCount() > 0)
        {
          messages = new ArrayList<>(cursor.getCount());
          while(cursor.moveToNext())
          {
            messages.add(((SmsMessage.Builder) new SmsMessage.Builder()
                .setSubject(cursor.getMessageId())
                .setFromAddress(cursor.getFromDid())
                .setToAddress(cursor.getToDid())
                .setBody(cursor.getBody())
                .setReceivedTime(cursor.getTimestamp())
                .setSendTime(cursor.getServerTimestamp())
                .setDirection(cursor.getDirection())
                .setStatus(cursor.getStatus()))
                .build());
          }
        }
      }
      catch(Exception e)
      {
        // Malformed data is ignored; whatever was read so far is still delivered.
      }
      finally
      {
        // Runs after a success or an exception, so the cursor is closed in both cases.
        if(cursor != null && !cursor.isClosed())
        {
          cursor.close();
        }
      }

      // postValue, because this runs on a worker thread.
      result.postValue(messages);
      return null;
    }
  }
}
