package com.velvoro.astdialer.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velvoro.astdialer.common.Common;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Background sync after a disposition: the waiting leads and events go to the API server, then
 * the recordings in CRToFtp go to the organisation's FTP server and move to CRFtped. It stops
 * itself when done.
 */
public class UploadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            public void run() {
                new SrvrUploadLeads().doInBackground(0);
                new SrvrUploadEvents(Common.dbManager).doInBackground();
                uploadRecordings();
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void uploadRecordings() {
        File[] files = new File(Common.CRTOFTP_LOCATION).listFiles();
        if (files == null || files.length == 0) return;
        FTPClient ftp = new FTPClient();
        try {
            // The server address may carry the API's port; the FTP server listens on its own.
            ftp.connect(Common.get_FTP_SRVR_ADDR().split(":")[0]);
            if (!ftp.login(Common.get_FTP_USERNAME(), Common.get_FTP_PASSWORD())) {
                ftp.disconnect();
                return;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            for (String dir : (Common.get_FTP_ROOT() + "/" + Common.get_FTP_ORG() + "/" + Common.FTP_REC_LOCATION).split("/")) {
                ftp.makeDirectory(dir);
                ftp.changeWorkingDirectory(dir);
            }
            for (File file : files) {
                InputStream in = new FileInputStream(file);
                boolean sent = ftp.storeFile(file.getName(), in);
                in.close();
                if (sent)
                    Common.copyFile(file, Common.CRFTPED_LOCATION);
            }
            ftp.logout();
            ftp.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
