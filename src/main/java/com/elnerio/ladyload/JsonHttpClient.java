/*
 * Encodes the parameters as a form query, sends it in the URL for GET or in the body for POST, and
 * parses the whole reply as one JSON object.
 */
package com.elnerio.ladyload;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends a GET or POST request with form parameters and reads the answer as a JSON object.
 */
public class JsonHttpClient {

    /**
     * Returns null when the server can't be reached, answers with an error or sends no JSON.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair pair : params) {
                // Names and values are URL-encoded as UTF-8 and joined with &, so k with value "a
                // b" becomes k=a+b.
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            boolean post = "POST".equals(method);
            if (!post && query.length() > 0) {
                // A URL that already has a query gets & instead of ?, so a?x=1 with k=v becomes
                // a?x=1&k=v.
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on reading, so a silent server ends in the
            // catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes("UTF-8"));
                }
            }
            // getInputStream throws for error status codes, and the outer catch turns that into
            // null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                // A body that is not a single JSON object throws here and also yields null.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // For GET, url here already includes the query.
            Log.e("JsonHttpClient", "Request failed: " + url, e);
            return null;
        }
    }
}
