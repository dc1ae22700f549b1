/*
 * Installs a process-wide default handler for uncaught exceptions when the application is created.
 * The handler prints the stack trace, then starts the log-sender activity through its SEND_LOG
 * action in a new task and exits with status 1. Crashes on other threads post that launch to the
 * main looper.
 */
package com.garmerex.twodchat;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class LoggingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaught(thread, ex);
            }
        });
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public void handleUncaught(final Thread thread, final Throwable ex) {
        ex.printStackTrace();
        if(isMainThread()) {
            startLogSender();
        } else {
            // The crashing thread returns right after posting, and the process exits only when the
            // main thread runs startLogSender.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startLogSender();
                }
            });
        }
    }

    final void startLogSender() {
        Intent intent = new Intent("com.garmerex.twodchat.SEND_LOG");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        System.exit(1);
    }
}
