/*
 * Crash-report screen. Cancel finishes it. Send collects the Android version, device name and app
 * version, followed by a logcat dump, and starts an ACTION_SEND activity with that text. The
 * screen finishes when that activity returns with request code 0. Touches outside the window do
 * not close it.
 */
package com.garmerex.twodchat;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class LogSenderActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_send_log);
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickSend(View v) {
        sendLog();
    }

    private void sendLog() {
        String log = buildLogReport();
        // A null log means logcat could not be run or read. In that case nothing is sent and the
        // screen stays open.
        if(log != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "2D-Chat APP crash log");
            intent.putExtra(Intent.EXTRA_TEXT, log);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String buildLogReport() {
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignore) {}
        String model = Build.MODEL;
        // Example: manufacturer "acme" and model "X1" become "acme X1". A model that already
        // starts with the manufacturer is left unchanged.
        if(!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        String ret = null;
        StringWriter sw = new StringWriter(8192);
        Process proc;
        try {
            String cmd;
            // On API level 15 and below, the command keeps only a few tags at verbose and silences
            // the rest with *:s. Later levels dump every tag. The -d flag makes logcat dump and
            // exit, so the read loop reaches end of stream.
            if (Build.VERSION.SDK_INT <= 15) {
                cmd = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
            } else {
                cmd = "logcat -d -v time";
            }
            proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader isReader = new InputStreamReader(proc.getInputStream());
            sw.write("Android version: " + android.os.Build.VERSION.SDK_INT + "\n");
            sw.write("Device: " + model + "\n");
            // pi is null when the package lookup failed, and the report then shows "(null)".
            sw.write("App version: " + (pi == null ? "(null)" : pi.versionName) + "\n");
            final char[] buffer = new char[10000];
            int bytesRead;
            // Reads in chunks of up to 10000 chars until read returns -1. The StringWriter's 8192
            // is only its starting capacity.
            do {
                bytesRead = isReader.read(buffer, 0, buffer.length);
                if (bytesRead == -1) {
                    break;
                }
                sw.write(buffer, 0, bytesRead);
            } while (true);
            isReader.close();
            sw.close();
            ret = sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
