/*
 * Holds one MediaRecorder per service instance. onStartCommand starts it, and onDestroy, reached
 * through stopService, stops and releases it and then moves the file on through Common.copyFile.
 */
package com.velvoro.astdialer.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.velvoro.astdialer.common.Common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the call into CR, in a file named from the number, the direction and the time. When it
 * is stopped, the file moves to CRToFtp for UploadService.
 */
public class RecordCallService extends Service {

    private MediaRecorder recorder;
    private File file;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while recording, or a restart with no intent, is ignored, so one call
        // yields one file.
        if (recorder != null || intent == null) return START_NOT_STICKY;
        String number = intent.getStringExtra("phoneNumber");
        String direction = intent.getBooleanExtra("isComing", false) ? Common.CDIR_IN : Common.CDIR_OUT;
        // The time part has the form yyyyMMdd_HHmmss, so files for the same number and direction
        // sort by start time.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            File dir = new File(Common.CR_LOCATION);
            dir.mkdirs();
            file = new File(dir, number + "_" + direction + "_" + time + ".3gp");
            file.createNewFile();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is dropped, so onDestroy skips stopping and copying; at most
            // an empty file created above stays in CR.
            recorder = null;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            try {
                // stop throws when no valid audio was captured, e.g. when it comes right after
                // start. The recorder is still released and the file still copied.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            Common.copyFile(file, Common.CRTOFTP_LOCATION);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
