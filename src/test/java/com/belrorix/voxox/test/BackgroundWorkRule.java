package com.belrorix.voxox.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.belrorix.voxox.internal.database.DatabaseManager;

import java.util.List;
import java.util.concurrent.Executor;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * What a device gives the app's background work: a validated network (the workers' CONNECTED
 * constraint asks for one) and a WorkManager, here one that runs the work on the calling thread,
 * with an in-memory database, watching this test's network. WorkManager starts each worker on the
 * main looper: {@link #runPending()}. Each test starts, like a new app process, without the app
 * database an earlier test left open.
 */
public class BackgroundWorkRule extends ExternalResource {
    private WorkManagerImpl workManager;

    @Override
    protected void before() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is deleted and then reopened, so each test starts with an empty app database.
        freshDatabase(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // A validated capability on the active network satisfies the workers' CONNECTED
        // constraint.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        // Clears the cached trackers, so this WorkManager builds new ones that watch this test's
        // network.
        Trackers.setInstance(null);
        // Runs each task on the calling thread, so the work is finished when runPending() returns.
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        workManager = new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(now), true);
        // WorkManager.getInstance() now returns this instance.
        WorkManagerImpl.setDelegate(workManager);
    }

    @Override
    protected void after() {
        // Undoes the delegate and trackers so the next test builds its own, then closes the work
        // database and deletes the app database.
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
        workManager.getWorkDatabase().close();
        freshDatabase(RuntimeEnvironment.getApplication());
    }

    private static void freshDatabase(Context context) {
        DatabaseManager.INSTANCE.deleteDatabaseFile(context);
        DatabaseManager.INSTANCE.reopenDatabase();
    }

    public void runPending() {
        // Runs everything queued on the main looper, where WorkManager starts each worker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** State of the unique work of that name, null if none was enqueued. */
    public WorkInfo.State state(String uniqueName) throws Exception {
        // Only the first WorkInfo's state is reported.
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }
}
