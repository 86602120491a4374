package org.melrilin.core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the usage report to the URL in the system property melrilin.stats.url.
 */
public class AvHttpClient {
    private static final String TAG = "AvHttpClient";
    private final Context mContext;

    public AvHttpClient(Context context){
        mContext = context;
    }

    // Posts the app's package name and both numbers as a form (POST's default content type).
    public void postAppData(int event, int type){
        String strUrl = System.getProperty("melrilin.stats.url");
        if(strUrl == null || strUrl.length() == 0){
            Log.w(TAG, "No melrilin.stats.url set; usage report not sent.");
            return;
        }
        try {
            // A package name needs no form encoding.
            byte[] body = ("package=" + mContext.getPackageName() + "&event=" + event + "&type=" + type).getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "Usage report failed", e);
        }
    }
}
