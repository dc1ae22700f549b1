/*
 * Checks a download page for an APK newer than the installed version and guides the user to it.
 * The constructor reads the current version and prepares a cancellable progress dialog.
 * doInBackground scrapes the page with Jsoup and returns an error message and a newer version
 * string. onPostExecute then toasts the outcome, offers a download through DownloadClickListener,
 * or opens an already downloaded matching APK for installation.
 */
package com.garmerex.twodchat;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Task that checks the download page for a newer version,
 * and notifies the user if so.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, String[]> {

    protected Context context;
    protected ProgressDialog progressDialog;
    /**
     * Stays 0 when the version name is missing or not a plain integer, and then any listed build
     * counts as newer.
     */
    protected int currentVersion = 0;

    public UpdateCheckTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.update_title);
        progressDialog.setMessage(this.context.getString(R.string.update_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener(this));

        try {
            String current = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // The version name must be a whole number in int range, for example "12345678" gives
            // 12345678; anything else is logged and leaves currentVersion at 0.
            currentVersion = Integer.valueOf(current);
        } catch (PackageManager.NameNotFoundException|NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        String error = null;
        String latest = null;

        // Matches link paths to APKs named with eight digits; group 1 holds that digit string,
        // which is compared numerically with currentVersion.
        Pattern filePattern = Pattern.compile(
                "/sampleauthor/2dchat/downloads/2dchat_(\\d{8}).apk");

        try {
            URL url = new URL("https://bitbucket.org/sampleauthor/2dchat/downloads");

            InputStream inStream = ((HttpURLConnection) url.openConnection())
                    .getInputStream();
            Document document = Jsoup.parse(new BufferedInputStream(inStream),
                    "UTF-8", "https://bitbucket.org/sampleauthor/2dchat/downloads");

            // Filter 'href's with the usual format
            Elements elements = document
                    .getElementsByAttributeValueMatching("href", filePattern);

            // The first link in page order whose number exceeds currentVersion wins. With
            // currentVersion 100 and links 00000090 then 00000150, latest becomes "00000150", with
            // its leading zeros kept as text.
            for (Element element : elements) {
                Matcher matcher = filePattern.matcher(element.attr("href"));
                if (matcher.find()) {
                    try {
                        int file = Integer.valueOf(matcher.group(1));
                        if (file > currentVersion) {
                            latest = matcher.group(1);
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // Skip entries whose version does not parse
                    }
                }
            }
            inStream.close();
        } catch (IOException e) {
            // An I/O failure fills only the error slot, so onPostExecute toasts its message
            // instead of looking at latest.
            error = e.getMessage();
        }

        // Index 0 is the error message or null, and index 1 is the newer version string or null
        // when none was found.
        return new String[] {error, latest};
    }

    @Override
    protected void onPostExecute(String[] results) {
        super.onPostExecute(results);

        try {
            progressDialog.dismiss();
            // The error takes priority, then a null version means up to date; otherwise a matching
            // finished download is installed directly, else the user is asked first.
            if (results[0] != null) {
                Toast.makeText(context, results[0], Toast.LENGTH_SHORT).show();
            } else if (results[1] == null) {
                Toast.makeText(context, R.string.update_now_newest,
                        Toast.LENGTH_SHORT).show();
            } else {
                // Check if file is already downloaded
                Uri foundUri = findDownloadedUri(results[1]);
                if (foundUri == null) {
                    // The prompt replaces the "$d" placeholder with the version string, and Yes
                    // passes the whole result array so index 1 reaches downloadUpdate.
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.update_title)
                            .setMessage(context.getString(R.string.update_ask_download)
                                    .replace("$d", results[1]))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DownloadClickListener(this, results))
                            .create();

                    alertDialog.show();
                } else {
                    // Trigger installation by intent
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // Opens the local file with the APK MIME type so the system package installer
                    // can handle it.
                    installIntent.setDataAndType(
                            foundUri, "application/vnd.android.package-archive");
                    context.startActivity(installIntent);
                }
            }
        } catch (Exception e) {
            // Any failure while dismissing or showing UI is reported as a toast of the exception
            // text instead of being thrown.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a file Uri for the first successful download whose local name contains the versioned
     * APK name, whose source equals that version's update URL, and which passes
     * hasMatchingSignature; returns null if none does.
     */
    protected Uri findDownloadedUri(String toFind) {
        Uri result = null;
        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL));
        String expectedUrl = updateUrl(toFind);
        while (cursor.moveToNext()) {
            String sourceUri = cursor.getString(cursor.getColumnIndex
                    (DownloadManager.COLUMN_URI));
            String localUri = cursor.getString(cursor.getColumnIndex
                    (DownloadManager.COLUMN_LOCAL_FILENAME));
            if (localUri != null && localUri.contains("2dchat_" + toFind + ".apk")
                    && expectedUrl.equals(sourceUri)
                    && hasMatchingSignature(localUri)) {
                File file = new File(localUri);
                result = Uri.fromFile(file);
                break;
            }
        }

        cursor.close();
        return result;
    }

    private String updateUrl(String version) {
        return "https://bitbucket.org/sampleauthor/2dchat/downloads/2dchat_"
                + version + ".apk";
    }

    /**
     * True only when the archive parses, declares this app's package name, and its signatures
     * equal the installed package's element by element; any missing piece gives false.
     */
    private boolean hasMatchingSignature(String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Enqueues a plain request for the versioned APK URL; once DownloadManager finishes it, a
     * later check can find the file through findDownloadedUri.
     */
    protected void downloadUpdate(String newVersion) {
        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        String url = updateUrl(newVersion);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        manager.enqueue(request);
    }

}
