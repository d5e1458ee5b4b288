/*
 * Downloads one skin image off the main thread and hands it to MainActivity as the preview, so the
 * context must be a MainActivity. onPreExecute clears the old preview. doInBackground resolves the
 * address through AppInitializer.getSkinUrl and decodes the image only on HTTP 200. onPostExecute
 * then shows either the bitmap or an error toast.
 */
package com.evdetor.halloweenskinsforminecraft.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evdetor.halloweenkinsforminecraft.R;
import com.evdetor.halloweenskinsforminecraft.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PreviewLoadTask extends AsyncTask<String, Void, Integer> {

    private Context context;
    private int responseCode;
    private Bitmap bitmap;

    public PreviewLoadTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        try {
            HttpURLConnection conn = openConnection(urls[0]);

            // responseCode stays 0 when no connection could be made, so nothing is decoded and the
            // missing bitmap leads to the error toast.
            if (responseCode == 200 && conn != null){
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            }
            if (conn != null){
                conn.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseCode;
    }

    @Override
    protected void onPreExecute() {
        ((MainActivity) context).resetPreview();
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        // A 404 and a failed decode get the same toast; any other non-200 code leaves bitmap null
        // and ends the same way.
        if (responseCode == 404) {
            Toast.makeText(context, R.string.skin_access_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (bitmap == null) {
            Toast.makeText(context, R.string.skin_access_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ((MainActivity) context).setPreviewBitmap(bitmap);
    }

    private HttpURLConnection openConnection(String imageUrl) {
        HttpURLConnection conn = null;
        try {
            String url = AppInitializer.getSkinUrl(context.getApplicationContext(), imageUrl);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                conn.disconnect();
            }
        } catch (Exception ignored) {
        }
        return conn;
    }
}
