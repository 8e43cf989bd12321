/*
 * Talks to the sync server over HTTP using form-encoded POST bodies. The base URL comes from the
 * "pref_key_sync_server" preference, falling back to DEFAULT_URL, with "/api" appended. userSignIn
 * posts the credentials. On a status below 400 it stores the identity cookie from the headers in
 * the shared sAspxAuthCookie and returns the customer ID from the JSON body. fileUpload reads a
 * file fully into memory, Base64- and URL-encodes it, and posts it with the caller's token as the
 * Cookie header; both requests disconnect in a finally block.
 */
package com.renvenia.zonesafele.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.renvenia.zonesafele.ZoneSafeApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneSafeWebApi {

    private static final String TAG = ZoneSafeWebApi.class.getSimpleName();
    /**
     * Static and shared by every instance; loginHttpRequest overwrites it with each matching
     * Set-Cookie header it sees.
     */
    public static String sAspxAuthCookie;
    public static final String DEFAULT_URL = "https://sync-server.example";

    private static final String COOKIE_PREFIX = ".AspNetCore.Identity";

    private String mBaseUrl;

    public ZoneSafeWebApi() {
        // The preference is read once here, so a changed server setting applies only to instances
        // created afterwards.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ZoneSafeApplication.getAppContext());
        String server = sharedPreferences.getString("pref_key_sync_server", DEFAULT_URL);

        // A stored server value S gives a base of S + "/api", so both requests go to S +
        // "/api/app".
        mBaseUrl = server + "/api";
    }

    /**
     * Attempt to authenticate the user credentials and return the user id
     *
     * @param username The user's username
     * @param password The user's password
     * @param authType The authentication type to be used
     * @return The customer ID (or negative if unsuccessful)
     * @throws Exception cannot access authentication server
     */
    public int userSignIn(final String username, final String password, String authType) throws Exception {

        String loginMethod = "/app";
        // The credentials go in the body of a POST, not in the URL
        String login = "userName=" + URLEncoder.encode(username.trim(), "UTF-8")
                + "&password=" + URLEncoder.encode(password.trim(), "UTF-8");

        try {
            // Returns -1 when the server answers with a status of 400 or above.
            return loginHttpRequest(mBaseUrl + loginMethod, login);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String fileUpload(File file, int customerId, int unitSerial, String authToken) throws Exception {

        String uploadMethod = "/app";
        String uploadUrl = mBaseUrl + uploadMethod;

        // For a file named log.csv, customer 42 and serial 7, the body begins
        // "FileName=log.csv&CustomerID=42&UnitSerial=7&FileContents=".
        StringBuilder sb = new StringBuilder();
        sb.append("FileName=");
        sb.append(file.getName());
        sb.append("&CustomerID=");
        sb.append(customerId);
        sb.append("&UnitSerial=");
        sb.append(unitSerial);
        sb.append("&FileContents=");
        // Base64.DEFAULT breaks the output into lines, and the URL encoding below escapes those
        // line breaks along with '+', '/' and '='.
        String encodedContents = Base64.encodeToString(ConvertFileToByteArray(file), Base64.DEFAULT);
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            String encoded = URLEncoder.encode(encodedContents, "UTF-8");
            sb.append(encoded);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            return postForm(uploadUrl, authToken, sb.toString());
        } catch (IOException e) {
            Log.w(TAG, uploadUrl, e);
            throw e;
        }
    }

    private String postForm(String url, String cookieHeader, String requestBody) throws java.io.IOException {

        HttpURLConnection con = null;
        InputStream is = null;
        try {
            URL uploadUrl = new URL(url);
            con = (HttpURLConnection) uploadUrl.openConnection();

            con.setReadTimeout(10000 /* milliseconds */);
            con.setConnectTimeout(15000 /* milliseconds */);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // The token is sent as the Cookie header exactly as given.
            con.setRequestProperty("Cookie", cookieHeader);
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(requestBody);
            wr.flush();
            wr.close();

            // getResponseCode completes the request and waits for the status line.
            int responseCode = con.getResponseCode();
            String message = con.getResponseMessage();

            Log.d(TAG, "postForm POST Response Code " + responseCode + " " + message);

            // Convert the InputStream into a string
            is = con.getInputStream();

            return inputStreamToString(is);
        } finally {
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private int loginHttpRequest(String urlString, String credentials) throws IOException, JSONException {
        InputStream is = null;
        HttpURLConnection conn = null;

        HttpResponse httpResponse = new HttpResponse();
        // Stays -1 unless a status below 400 arrives with a JSON body that parses.
        int customerId = -1;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            // Starts the query
            conn.connect();
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(credentials);
            wr.close();

            httpResponse.setStatusCode(conn.getResponseCode());

            // Any status from 400 up skips header and body parsing, and the method returns -1.
            if (httpResponse.getStatusCode() < 400) {
                is = conn.getInputStream();

                // Try to get Auth cookie from the HTTP headers
                Map<String, List<String>> map = conn.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {

                    if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                        for (String cookie : entry.getValue()) {
                            // Only cookies starting with COOKIE_PREFIX are kept; if several match,
                            // the last one wins.
                            if (cookie.startsWith(COOKIE_PREFIX)) {
                                sAspxAuthCookie = cookie;
                            }
                        }
                    }
                }
                String content = inputStreamToString(is);

                JSONObject data = new JSONObject(content);

                // The value is discarded, but a body without "Name" throws JSONException, so both
                // "Name" and "ID" must be present.
                data.getString("Name");
                customerId = data.getInt("ID");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return customerId;
    }

    private String inputStreamToString(InputStream is) throws IOException {
        String line;
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {

            while ((line = rd.readLine()) != null) {
                // readLine strips line terminators, so a multi-line reply comes back joined into
                // one line.
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return total.toString();
    }

    /**
     * Dumps the contents of a File into a byte buffer, not optimal but gets the job done.
     *
     * @param inputFile The file to be converted
     * @return Contents of input file as byte array
     */

    private byte[] ConvertFileToByteArray(File inputFile) throws IOException {

        byte[] byteArray = null;

        try {
            InputStream inputStream = new FileInputStream(inputFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] b = new byte[1024];
            int bytesRead;

            try {
                // Reads 1024-byte chunks until read returns -1, so the whole file ends up in
                // memory before encoding.
                while ((bytesRead = inputStream.read(b)) >= 0) {
                    bos.write(b, 0, bytesRead);
                }
            } catch (IOException e) {
                // Closes the file before rethrowing, so a read error does not leave it open.
                inputStream.close();
                throw e;
            }
            byteArray = bos.toByteArray();
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return byteArray;
    }
}
