package ch.midaro.lenaxguard;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

// PLACEHOLDER (issue 3)
public class SyncJob extends JobService {
    static void schedule(Context c) {}
    @Override public boolean onStartJob(JobParameters p) { return false; }
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
