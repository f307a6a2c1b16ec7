package com.elranor.zippyapi;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking download of a JSON document; call it off the main thread. The system property
 * "zippy.cdn.endpoint", when set, replaces the scheme and host of the URLs it is given.
 */
public class JSONParser {

    public JSONArray getJSONArray(String url) throws IOException, JSONException {
        URL target = new URL(url);
        String endpoint = System.getProperty("zippy.cdn.endpoint");
        if (endpoint != null) {
            target = new URL(new URL(endpoint), target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + target);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
