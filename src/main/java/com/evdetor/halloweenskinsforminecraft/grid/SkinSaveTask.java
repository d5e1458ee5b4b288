/*
 * Downloads one skin image behind the activity's progress dialog (dialog id 0). applyMode then
 * chooses whether the image is applied as the custom skin or exported as a PNG. doInBackground
 * returns 1 only when a bitmap was decoded and 0 on any failure. onPostExecute maps 0 to the
 * activity's apply or download error with code "000001".
 */
package com.evdetor.halloweenskinsforminecraft.grid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evdetor.halloweenkinsforminecraft.R;
import com.evdetor.halloweenskinsforminecraft.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SkinSaveTask extends AsyncTask<String, String, Integer> {

    private Bitmap downloadedBitmap;

    private boolean applyMode = false;
    private MainActivity activity;

    /**
     * @param applyMode If true the downloaded skin is applied, otherwise it is exported.
     */
    public SkinSaveTask(MainActivity activity, boolean applyMode) {
        this.applyMode = applyMode;
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(String... imageUrls) {
        Integer result = 0;
        try {
            // The progress steps 0, 50, 75 and 100 are fixed marks, not a measure of bytes read.
            publishProgress("0");
            HttpURLConnection conn = openConnection(imageUrls[0]);
            if (conn != null) {
                publishProgress("50");
                publishProgress("75");
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which leaves the result at
                // 0.
                downloadedBitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                publishProgress("100");
                if (downloadedBitmap != null) {
                    result = 1;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        activity.progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showDialog(0);
        if (applyMode) {
            activity.progressDialog.setMessage(activity.getString(R.string.progress_apply));
        } else {
            activity.progressDialog.setMessage(activity.getString(R.string.progress_download));
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            // Wrapped so that a failed dismissal does not stop the result from being handled.
            activity.dismissDialog(0);
        } catch (Exception ignored) {
        }

        // Reset so the next task starts the bar at zero.
        activity.progressDialog.setProgress(0);
        if (applyMode) {
            if (result == 0) {
                activity.showApplyError("000001");
            } else {
                activity.writeCustomSkin(downloadedBitmap);
            }
        } else {
            if (result == 0) {
                activity.showDownloadError("000001");
            } else {
                activity.exportPng(downloadedBitmap);
            }
        }
    }

    /**
     * Returns null on any non-200 code or exception, so doInBackground reports failure without
     * reading a body.
     */
    private HttpURLConnection openConnection(String imageUrl) {
        HttpURLConnection conn = null;
        try {
            String url = AppInitializer.getSkinUrl(activity.getApplicationContext(), imageUrl);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                conn.disconnect();
                conn = null;
            }
        } catch (Exception ignored) {
        }
        return conn;
    }
}
