/*
 * Sends a form-encoded POST and returns the status code with the body text for success and error
 * codes alike. Parameters are URL-encoded as UTF-8 into key=value pairs joined by &, written once
 * with a fixed length, and the finally block disconnects the connection.
 */
package app.data;

import android.text.TextUtils;
import android.util.Log;

import app.diary.chart.StatusInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequester {
    public static StatusInfo sendPost(String url, HashMap<String, String> params) throws IOException {
        HttpURLConnection http = null;
        InputStream content = null;

        try {
            URL httpUrl = new URL(url);
            List<String> paramList = new ArrayList<>();
            String postData = "";
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // A null value becomes "key="; HashMap gives no fixed parameter order.
                    paramList.add(URLEncoder.encode(param.getKey(), "UTF-8") + "=" + (param.getValue() != null ? URLEncoder.encode(param.getValue(), "UTF-8") : ""));
                }
                postData = TextUtils.join("&", paramList);
            }
            // Counted on the same UTF-8 bytes written below; fixed-length streaming fails if a
            // different byte count is written. With null params the body is empty and the length
            // is 0.
            int contentLength = postData.getBytes("UTF-8").length;

            http = (HttpURLConnection) httpUrl.openConnection();
            http.setRequestMethod("POST");
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setFixedLengthStreamingMode(contentLength);
            // Both timeouts are 10 seconds; a timeout reaches the caller as an IOException.
            http.setReadTimeout(10000);
            http.setConnectTimeout(10000);
            http.connect();

            if (params != null) {
                OutputStream os = null;
                try {
                    os = http.getOutputStream();
                    os.write(postData.getBytes("UTF-8"));
                    os.flush();
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }

            final int responseStatus = http.getResponseCode();
            Log.d("responseStatus", String.valueOf(responseStatus));
            String responseText;
            try {
                // Every 2xx code reads the input stream. Other codes read getErrorStream.
                content = responseStatus / 100 == 2 ? http.getInputStream() : http.getErrorStream();
                StringBuilder sb = new StringBuilder();
                // getErrorStream gives null when the answer has no body; the text is then empty.
                if (content != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(content, "UTF-8"));
                    String s;
                    // readLine drops line breaks, so a multi-line body comes back joined into one
                    // line.
                    while ((s = br.readLine()) != null) {
                        sb.append(s);
                    }
                }
                responseText = sb.toString();
            } finally {
                if (content != null) {
                    content.close();
                }
            }

            // Non-2xx codes are returned, not thrown; only connection and I/O failures reach the
            // caller as IOException.
            return new StatusInfo(responseStatus, responseText);
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
