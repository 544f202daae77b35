/*
 * Runs the manager's blocking sync whenever WorkManager fires the periodic or the one-time EPG
 * job.
 */
package eu.dorvato.app.data.epg;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class IptvEpgSyncWorker extends Worker {

    public IptvEpgSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            IptvEpgManager mgr = IptvEpgManager.getInstance(getApplicationContext());
            boolean success = mgr.syncSynchronously();
            // False, including when EPG is disabled or another sync holds the flag, asks
            // WorkManager to retry. An exception fails the run.
            return success ? Result.success() : Result.retry();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }
}
