package ch.midaro.lenaxguard;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/** Der regelmässige Abgleich mit dem Server, sobald ein Netz da ist. */
public class SyncJob extends JobService {

    static final int ID = 1;
    static final long PERIOD_MS = 15 * 60000L;

    /** Plant den Job neu; ein gleicher Job ersetzt den alten. */
    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        js.schedule(new JobInfo.Builder(ID, new ComponentName(c, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build());
    }

    @Override public boolean onStartJob(JobParameters p) {
        // Der Abgleich blockiert (Netz), darum im Hintergrund.
        new Thread(() -> {
            String error = Sync.sync(this);
            if (error != null) Log.w("LenaXGuard", "Abgleich: " + error);
            jobFinished(p, false);
        }, "sync").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) { return true; }
}
