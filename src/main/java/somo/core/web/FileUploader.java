/*
 * Talks to an upload server through Apache HttpClient. It posts trip log files as multipart
 * requests, asks about the user's Twitter link and token, and checks the user's status. Every
 * request gets the same headers from addHeaders, which relies on getUserFolder to turn the phone's
 * device id into a shifted-char user code. Most URL paths use that code too, so with no device id
 * each method fails before anything is sent. A fresh DefaultHttpClient is made per call, and only
 * the Context and TelephonyManager from the constructor are shared. uploadFile reports failure as
 * null, while the other methods throw CommunicationException.
 */
package somo.core.web;

import ac.core.SettingsManager;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import somo.android.file.FileManager;
import somo.common.utils.StringCoder;

public class FileUploader {

    public static final int CHECK_UNCHECKED = 0;
    public static final int CHECK_VERSION_EXPIRED = 1;
    public static final int CHECK_TWITTER_NOT_SET = 2;
    public static final int CHECK_TWITTER_OK = 16;
    private static final String TAG = "FileUploader";
    private Context context;
    public static final String UPLOAD_URL = "/ws/rest/trips";
    /**
     * The server base comes from the upload.server system property, falling back to a fixed
     * default. Each URL is this base plus UPLOAD_URL plus a path.
     */
    public static final String UPLOAD_SERVER = System.getProperty("upload.server", "http://upload.example");
    /**
     * Fetched once in the constructor, it supplies the device id and the operator names used in
     * every request.
     */
    TelephonyManager telephonyManager;

    public FileUploader(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Upload specified file to servlet and returns status string
     *
     * @param fileName file name
     * @return status string or <code>null</code> if operation failed
     */
    public String uploadFile(FileManager fileManager, String fileName) {
        // The name is appended directly, so getLogFolder must end with a separator.
        String filePath = fileManager.getLogFolder() + fileName;
        File file = new File(filePath);

        try {
            HttpClient httpclient = new DefaultHttpClient();
            // This endpoint has no user folder in its path, so the user is identified only by the
            // headers.
            HttpPost httpPost = new HttpPost(UPLOAD_SERVER + UPLOAD_URL + "/trip");
            addHeaders(httpPost);

            FileBody bin = new FileBody(file);
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("file1", bin);
            httpPost.setEntity(reqEntity);

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                // Horizon 0 lets the Scanner search the whole body. It returns the first
                // short-link match, and the greedy group runs to the end of that line.
                String result = new Scanner(resEntity.getContent(), "UTF-8")
                        .findWithinHorizon("http://bit.ly/(.*)", 0);
                Log.i(TAG, "uploadFile() result " + result);
                // The fixed prefix is 14 chars, so a length over 17 needs at least 4 chars after
                // it. A bare or shorter match yields null.
                if(result != null && result.length() > 17) {
                    return result;
                } else {
                    return null;
                }
            }

        } catch (Exception e) {
            // Every failure ends here and gives null rather than an exception, including a missing
            // device id raised from addHeaders.
            Log.e(TAG, "uploadFile() failed", e);

        }
        return null;
    }

    /**
     * Checks if twitter account is configured
     *
     * @return true if twitter account is configured, false otherwise
     */
    public boolean checkTwitter() throws CommunicationException {
        // The URL and headers are built outside the try, so a missing device id throws
        // CommunicationException directly instead of being logged.
        HttpClient httpclient = new DefaultHttpClient();
        String url = UPLOAD_SERVER + UPLOAD_URL + "/" + getUserFolder() + "/twittercheck";
        HttpGet httpGet = new HttpGet(url);
        addHeaders(httpGet);
        try {

            HttpResponse response = httpclient.execute(httpGet);
            String result = EntityUtils.toString(response.getEntity());
            // Any '3' anywhere in the body counts as configured.
            return result.contains("3");


        } catch (Exception e) {
            Log.e(TAG, "checkTwitter() error", e);
            throw new CommunicationException();
        }
    }

    /**
     * Asks server to activate twitter account and returns twitter activation
     * URL - started as twitter protocol
     * @return twitter url to be activated from web locer
     */
    public String requestTwitterToken() throws CommunicationException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(UPLOAD_SERVER + UPLOAD_URL + "/" + getUserFolder() + "/twittertoken");
        addHeaders(httpGet);
        try {

            HttpResponse response = httpclient.execute(httpGet);
            String result = EntityUtils.toString(response.getEntity());
            // This case-insensitive check requires the Twitter OAuth authorize address in the
            // body. Otherwise the body is logged through the thrown exception, and the caller gets
            // a CommunicationException.
            if (!result.toLowerCase().contains("https://twitter.com/oauth/authorize")) {
                throw new Exception("Something is really bad about this token " + result);
            }
            return result;

        } catch (Exception e) {
            Log.e(TAG, "requestTwitterToken() error", e);
            throw new CommunicationException();
        }
    }

        /**
         * Sends every file and the message in one multipart POST, to the tweeting or plain
         * endpoint chosen by twitt. Any failure, including a missing device id, becomes a
         * CommunicationException.
         */
        public void uploadFiles(FileManager fileManager, final List<String> fileNames, boolean twitt, String message) throws CommunicationException {

            try {
                HttpClient httpclient = new DefaultHttpClient();
                String twitterString = twitt ? "/triptweet" : "/triponly";
                // Percent-encodes the message before it goes into the StringBody; a null allow set
                // leaves only unreserved characters unencoded.
                message = Uri.encode(message, null);
                String uri = UPLOAD_SERVER + UPLOAD_URL + '/' + getUserFolder() + twitterString;
                HttpPost httpPost = new HttpPost(uri);
                addHeaders(httpPost);

                MultipartEntity reqEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                // Parts are named file0, file1 and so on in list order. An empty list sends only
                // the message part.
                for (int i = 0; i < fileNames.size(); i++) {
                    String filePath = fileManager.getLogFolder() + fileNames.get(i);
                    File file = new File(filePath);
                    FileBody bin = new FileBody(file);
                    reqEntity.addPart("file" + i, bin);
                }

                reqEntity.addPart("message", new StringBody(message));
                httpPost.setEntity(reqEntity);

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    // The body is read only to consume the response. The method returns normally
                    // for any response it receives, whatever its status code.
                    EntityUtils.toString(resEntity);
                }

            } catch (Exception e) {
                Log.e(TAG, "uploadFile() failed", e);
                throw new CommunicationException();

            }

        }

        /**
         * Checks user status and return one of three possible statuses:
         * CHECK_VERSION_EXPIRED, CHECK_TWITTER_NOT_SET, CHECK_TWITTER_OK
         *
         * @return status value
         */
        public int checkUser() throws CommunicationException {
            HttpClient httpclient = new DefaultHttpClient();
            String url = UPLOAD_SERVER + UPLOAD_URL + "/check";
            HttpGet httpGet = new HttpGet(url);
            addHeaders(httpGet);
            try {

                HttpResponse response = httpclient.execute(httpGet);
                // Status 420 is checked before the body is read and maps straight to
                // CHECK_VERSION_EXPIRED.
                if (response.getStatusLine().getStatusCode() == 420)
                {
                    return CHECK_VERSION_EXPIRED;
                } else {
                    String result = EntityUtils.toString(response.getEntity());
                    // Takes the first twitter_status= followed by one digit and tests that digit
                    // for 3. If the body lacks this, findWithinHorizon returns null, and the
                    // resulting NullPointerException becomes a CommunicationException.
                    boolean twitt = new Scanner(result).findWithinHorizon("twitter_status=\\d", 0)
                            .contains("3");
                    if (twitt) {// twitter is set
                        return CHECK_TWITTER_OK;

                    } else {
                        return CHECK_TWITTER_NOT_SET;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "checkUser() error", e);
                throw new CommunicationException();
            }

        }

        /**
         * Adds necessary header parameters to specified request
         *
         * @param request
         *            the request
         */
        private void addHeaders(HttpMessage request) throws CommunicationException {
            // Every request carries the same set of headers. getUserFolder may throw here, so no
            // request is sent without a device id.
            request.addHeader("Authorization", "usercode");
            request.addHeader("usercode", getUserFolder());
            request.addHeader("app-name", "AlpineSport");
                // The version code is read from SettingsManager using the stored Context.
                request.addHeader("app-version", String.valueOf(SettingsManager.getVersionCode(context)));
            request.addHeader("os-version", Build.VERSION.SDK);
            request.addHeader("platform", "android");
            request.addHeader("model", android.os.Build.MODEL);
            request.addHeader("carrier", telephonyManager.getNetworkOperatorName());
            request.addHeader("sim-operator", telephonyManager.getSimOperatorName());
        }

        private String getUserFolder() throws CommunicationException {
            // The device id is read afresh on each call. getUserFolder is used both for headers
            // and for most URLs, so one request may read the id twice.
            String id = telephonyManager.getDeviceId();
            // Without a device id there is no user to ask the server for.
            if (id == null) {
                throw new CommunicationException();
            }
            // The shifted id serves as both the usercode header and the URL path segment.
            return StringCoder.encodeDeviceId(id, true);
        }

    }
