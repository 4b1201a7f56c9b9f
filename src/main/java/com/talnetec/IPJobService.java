package com.talnetec;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class IPJobService extends JobService {
    public static final String CHANNEL_ID = "BCIPForegroundService";

    @Override
    public boolean onStartJob(JobParameters params ) {

        // Get the Data Sync Request type:
        // Value types are "REC_UPDATE" and "DOC_UPDATE"

        // if for REC_UPDATE:
        if (params.getExtras().getString("jobType").equals("REC_UPDATE")) {
            //create Intent for RecordPullIntentService
            Intent rUpdateIntent = new Intent(this, RecordPullIntentService.class);

            //Start IntentService
            RecordPullIntentService.enqueueWork(this, rUpdateIntent, 1);
        }
        if (params.getExtras().getString("jobType").equals("DOC_UPDATE")) {
            //create Intent for DocumentPullIntentService
            Intent dUpdateIntent = new Intent(this, DocumentPullIntentService.class);

            //Start IntentService
            DocumentPullIntentService.enqueueWork(this,  dUpdateIntent, 2);
        }

        // The work is handed on to the IntentService, so this job is finished
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
