/*
 * Talks to a file-sharing HTTP server: it registers the device to get a token, asks by MD5 whether
 * a file is already stored, uploads it as multipart when it is not, and shows the outcome in
 * dialogs. uploadProcess is the entry point. It runs a login when the static logged flag is false,
 * then runs uploadFile on a background task and reads DATA and FILE_ID from the answer. syncLogin
 * stores the TOKEN response header in static _token, and the pre-upload and upload requests send
 * it back as a header, so login has to come before them. The MD5 helpers stream a file through one
 * shared 32 KB buffer and hex-encode the digest.
 */
package com.valvolio.iShareSDK;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.valvolio.java.L;
import com.valvolio.java.task.FeAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.popupmenu.Listeners.iShareFileShareListener;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.SysInfo;

public class iShareUtil {

    /**
     * Base that every endpoint address is built from by plain concatenation, so it must end in "/"
     * because the paths are appended with no separator.
     */
    public static String SERVER_IP = "http://www.fileshare.example/";
    /**
     * Not final, because setServer rebuilds this address and PUT_FILE from a new base.
     */
    public static String LOGIN = SERVER_IP + "reg";
    public static String PUT_FILE = SERVER_IP + "upload";
    /**
     * Maps a nibble value 0 to 15 to its lowercase hex digit; toHexString indexes it with each
     * half of a byte.
     */
    private static final char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'};
    /**
     * A single static read buffer that every md5String(InputStream) call reads into, 32 KB at a
     * time.
     */
    private static final byte[] BUFFER = new byte[32768];
    public static final String FEEDBACK = SERVER_IP + "feedback";

    public static final String SHARE_FILE = SERVER_IP + "share";

    /**
     * Compared with the numeric ECHO field of server JSON: SUCCESS in isPreUploadSuccess means the
     * file is already stored, and TOKEN_EXPIRE in uploadFile triggers one re-login.
     */
    public static final int SUCCESS = 200;
    public static final int NOT_FOUND = 404;
    public static final int ACCESS_DENY = 403;
    public static final int PASS_NUMBER_NOT_FOUND = 21;
    public static final int FILE_OUTDATE = 22;
    public static final int TOKEN_EXPIRE = 619;
    public static final int ERROR = 500;

    public static final int PARA_ERROR = 110;//传递参数不正确

    public static final int UPLOAD = 190;

    public static final String DELETE_FILE = SERVER_IP + "delete";
    public static final String DELETE_ALL_FILE = SERVER_IP + "delete/all";
    public static final String QUERY_FILE = SERVER_IP + "query";
    public static final String QUERY_ALL_FILE = SERVER_IP + "query/all";

    public static final String DELETE_ALL = SERVER_IP + "delete/all";

    /**
     * JSON keys of server answers; this class reads ECHO, DATA and FILE_ID from them.
     */
    public static final String RESP_ECHO = "ECHO";
    public static final String RESP_PID = "PID";
    public static final String RESP_URL = "URL";

    public static final String RESP_FILES = "FILES";
    public static final String RESP_FILE_ID = "FILE_ID";
    public static final String RESP_FILE_NAME = "FILE_NAME";
    public static final String RESP_DATA = "DATA";
    public static final String RESP_MESSAGE = "MESSAGE";

    public static final String RESP_DATE = "DATE";
    public static final String RESP_CHANNEL = "CHANNEL";

    public static final String RESP_MSG_ID = "MSG_ID";
    public static final String RESP_MSG_TYPE = "TYPE";

    public static final int ZERO = 0;
    public static final int CODE_OK = 1;

    /**
     * Set by syncLogin from whether a token came back, and read by uploadProcess's background step
     * to decide whether to log in first.
     */
    public static boolean logged = false;
    public static final int CODE_FILE = -1;
    /**
     * Written only when a response carries a TOKEN header, so a login answer without one keeps the
     * earlier value; it is null until the first such answer.
     */
    private static String _token = null;
    private static long _totalSize = 0;

    /**
     * Points the server at another base ending in "/" (ServerAddress.setServerBase does this);
     * the address above is the default.
     */
    public static void setServer(String serverIp) {
        // Only LOGIN and PUT_FILE are rebuilt here; the final endpoint constants keep the base
        // they were built with at class load.
        SERVER_IP = serverIp;
        LOGIN = serverIp + "reg";
        PUT_FILE = serverIp + "upload";
    }

    /**
     * Sends a form POST in which the JSON travels as the URL-encoded UTF-8 field "MSG", and
     * returns the raw response for the caller to read. Headers from hds are set after the
     * defaults, and setHeader replaces a header of the same name, so a caller can override a
     * default.
     */
    public static HttpResponse sendJsonAndGetResult(
            JSONObject json, String server, Map<String, String> hds)
            throws ClientProtocolException, IOException, JSONException {
        DefaultHttpClient httpclient = NetworkUtil.getHttpClient();
        HttpPost httppost = new HttpPost(server);
        httppost.setHeader(
                "Accept",
                "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        httppost.setHeader(
                "User-Agent",
                "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.6) Gecko/20061201 Firefox/2.0.0.6 (Ubuntu-feisty)");
        httppost.setHeader("ContentType", "application/x-www-form-urlencoded;charset=utf-8");
        // With a null hds only the default headers go out, and with a null json the POST has no
        // body.
        if (hds != null) {
            Iterator<Map.Entry<String, String>> it = hds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> item = it.next();
                httppost.setHeader(item.getKey().toString(), item.getValue()
                        .toString());
            }
        }
        if (json != null) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                    1);
            nameValuePairs.add(new BasicNameValuePair("MSG", json.toString()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
        }
        return httpclient.execute(httppost);
    }

    /**
     * 登录帐号
     *
     * @param context
     * @return 服务器的响应，请求失败时为null
     */
    static HttpResponse syncLogin(Context context) {
        L.d("Robin", "login");

        // The device description is built field by field; a JSON or package lookup failure is only
        // printed, and the request is still sent with the fields added so far.
        JSONObject jreq = new JSONObject();
        HttpResponse hrsp = null;
        String server = LOGIN;
        try {
            // For example manufacturer "Acme" and model "X1" give "Acme X1", and LANGUAGE becomes
            // a pair like "en-US" from the default locale.
            jreq.put("MODEL", Build.MANUFACTURER + " " + Build.MODEL);
            jreq.put("PLATFORM", "ANDROID");
            jreq.put("SYSTEM", String.valueOf(SysInfo.getSDKVersion()));
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(), 0);
            // The installed versionCode of the app's own package goes to the server as text.
            jreq.put("VERSION", String.valueOf(pi.versionCode));
            jreq.put("LANGUAGE", Locale.getDefault().getLanguage() + "-"
                    + Locale.getDefault().getCountry());
            jreq.put("FROM", "ANDROID-FE");
            L.d("Robin", jreq + "");

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, String> hds = new HashMap<String, String>();
        // The device id travels as the SN header, not inside the JSON body.
        hds.put("SN", FeUtil.getUniqueDeviceId(context));
        try {
            // Any network or JSON failure returns null here, and callers treat null as a failed
            // login.
            hrsp = sendJsonAndGetResult(jreq, server, hds);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return hrsp;
        } catch (IOException e) {
            e.printStackTrace();
            return hrsp;
        } catch (JSONException e) {
            e.printStackTrace();
            return hrsp;
        }
        // only a token makes the device logged in; else the next upload logs in again
        logged = getTokenFromResponse(hrsp) != null;

        return hrsp;
    }

    /**
     * 获取token
     *
     * @param resp http 返回包
     * @return token
     */
    private static String getTokenFromResponse(HttpResponse resp) {
        // resp must be non-null; syncLogin reaches this only after a response came back. Only the
        // first TOKEN header is used.
        Header header = resp.getFirstHeader("TOKEN");
        if (header != null) {
            _token = header.getValue();

            return _token;
        }
        return null;
    }

    /**
     * 获取token
     *
     * @return token
     */
    public static String getToken() {
        return _token;

    }

    /**
     * Sends a new random session id, the file's MD5 and its name to the upload endpoint, so the
     * server can say whether it already has the file. It returns null when the JSON cannot be
     * built or when the request or parsing throws, because jrsp is never assigned in those cases.
     */
    public static JSONObject PreUpload(File file) {
        String server = PUT_FILE;
        JSONObject jreq = new JSONObject();
        JSONObject jrsp = null;
        try {
            // A new UUID is made on every call, so the retry after a token renewal carries a
            // different session id.
            jreq.put("SESSION_ID", UUID.randomUUID());
            jreq.put("MD5", md5String(file));
            jreq.put("FILE_NAME", file.getName());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            jrsp = sendJsonAndGetResultJson(jreq, server);
            if (jrsp == null)
                return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jrsp;
    }

    /**
     * @param j preUpload 返回的响应
     * @return 返回文件是否已经上传（针对 md5校验）
     */
    public static boolean isPreUploadSuccess(JSONObject j) {
        // optInt gives 0 for a missing or non-numeric ECHO, so such an answer counts as not yet
        // stored; j must be non-null.
        int echo = j.optInt("ECHO");
        if (echo == SUCCESS)
            return true;
        return false;
    }

    /**
     * 上传文件到服务器端
     *
     * @return 服务器返回的JSON，失败时为null
     */
    public static JSONObject Upload(File file, FeAsyncTask<Void, Void, JSONObject> task, Activity act) {
        // Posts the file as a multipart body with a STREAM file part and a UTF-8 FILE_NAME text
        // part, sending the CHANNEL and TOKEN headers. It returns parsed JSON only for an HTTP 200
        // answer whose body parses; a null response, any other status, or any exception gives
        // null.
        JSONObject resultObj = null;
        HttpClient httpClient = NetworkUtil.getHttpClient();
        HttpPost httpPost = new HttpPost(PUT_FILE);
        httpPost.setHeader(
                "Accept",
                "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        httpPost.setHeader(
                "User-Agent",
                "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.6) Gecko/20061201 Firefox/2.0.0.6 (Ubuntu-feisty)");
        httpPost.setHeader("ContentType",
                "application/x-www-form-urlencoded;charset=utf-8");
        httpPost.setHeader("CHANNEL", "ANDROID-FE");
        httpPost.setHeader("TOKEN", getToken());
        try {
            // The progress callback ignores the byte counts it receives.
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                        }
                    });
            _totalSize = multipartContent.getContentLength();
            String fileName = file.getName();
            FileBody fileBody = new FileBody(file);
            // The name goes as a UTF-8 text part, so names outside ASCII reach the server intact.
            StringBody fileNameBody = new StringBody(fileName, Charset.forName(HTTP.UTF_8));
            multipartContent.addPart("STREAM", fileBody);
            multipartContent.addPart("FILE_NAME", fileNameBody);
            httpPost.setEntity(multipartContent);

            HttpResponse response = httpClient.execute(httpPost);
            if (response == null) {
                return resultObj;
            }
            HttpEntity resEntity = response.getEntity();
            String data = null;
            // Only a 200 status is read; any other status falls through to the final return null.
            if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                try {
                    data = EntityUtils.toString(resEntity, HTTP.UTF_8);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                L.d("jm", "josn != null: " + data);
                try {
                    resultObj = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultObj != null) {
                    return resultObj;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Hashes the file at a path; a null or empty path or a directory gives "", and a file that
     * cannot be opened leaves the stream null, which the stream overload also turns into "".
     */
    public static String md5String(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        File target = new File(url);
        if (target == null) {
            return "";
        }
        if (target.isDirectory()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(target);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        return md5String(in);
    }

    /**
     * Same as the path overload but for a File; null or a directory gives "".
     */
    public static String md5String(File target) {
        if (target == null) {
            return "";
        }
        if (target.isDirectory()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(target);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        return md5String(in);
    }

    /**
     * Hashes whatever stream target.getInputStream() returns; target must be non-null.
     */
    public static String md5String(FeLogicFile target) {
        return md5String(target.getInputStream());
    }

    /**
     * 计算流的md5，流会被关闭
     *
     * @param in 输入流
     * @return md5字符串
     */
    public static String md5String(InputStream in) {
        // A null stream gives "" without touching the digest.
        if (in == null) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            int length = -1;
            // Feeds the digest chunk by chunk until read returns -1, so any file size is handled
            // with one fixed buffer; the finally block closes the stream on success and on
            // failure.
            while (-1 != (length = in.read(BUFFER))) {
                md.update(BUFFER, 0, length);
            }
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An MD5 digest is 16 bytes, so the result is 32 lowercase hex characters.
        return toHexString(md.digest());
    }

    /**
     * Writes each byte as two hex digits, high nibble first. For byte 0xA5 (-91 as a Java byte),
     * (b & 0xf0) >>> 4 is 10, giving 'a', and b & 0x0f is 5, giving '5', so the pair is "a5".
     * Masking before the shift stops a negative byte's sign bits from producing an index past 15.
     */
    private static String toHexString(byte[] b) {
        if (b != null) {
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
                sb.append(hexChar[b[i] & 0x0f]);
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Runs the MD5 pre-upload first. If ECHO says the token expired (619) and a re-login returns a
     * response, the pre-upload is repeated once. When the server already has the file (ECHO 200),
     * that answer is returned and no file bytes are sent; otherwise the result of Upload is
     * returned. Null means the pre-upload or the upload failed.
     */
    static JSONObject uploadFile(Activity act, File file, FeAsyncTask<Void, Void, JSONObject> task) {
        JSONObject resp = PreUpload(file);
        // a token the server no longer knows is renewed once
        if (resp != null && resp.optInt(RESP_ECHO) == TOKEN_EXPIRE && syncLogin(act) != null)
            resp = PreUpload(file);
        if (resp != null) {
            JSONObject uploadedJSON = resp;
            // 服务器上还没有该文件时才真正上传
            if (!isPreUploadSuccess(resp)) {
                uploadedJSON = Upload(file, task, act);
                if (uploadedJSON == null) {
                    return null;
                }
            }
            return uploadedJSON;
        }
        return null;
    }

    /**
     * On first use it only shows an explanation dialog, and pressing OK calls this method again,
     * which then takes the upload branch; closing the dialog any other way uploads nothing this
     * time. act is the Activity every dialog and the task are built on.
     */
    public static void uploadProcess(final Activity act, final File file) {
        if (FeApp.getSettings().isIShareFirstUse()) {
            new AlertDialog.Builder(act).setTitle(R.string.ishare)
                    .setMessage(R.string.first_use_ishare).setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadProcess(act, file);
                }
            }).show();
            // The first-use flag is cleared right after the dialog is shown, not on the click, so
            // the call made from OK skips the dialog instead of showing it again.
            FeApp.getSettings().setIShareUsed();
        } else {
            new FeAsyncTask<Void, Void, JSONObject>(act) {

                @Override
                protected JSONObject doInBackground(Void... params) {
                    // A login happens only while logged is false, and a login that gets no
                    // response ends the task with null, which shows the failure dialog.
                    if (!iShareUtil.logged) {
                        HttpResponse resp = iShareUtil.syncLogin(act);
                        if (resp == null) {
                            return null;
                        }
                    }
                    // The task itself is passed on so the upload helpers receive it.
                    return iShareUtil.uploadFile(act, file, this);
                }

                // On success the dialog shows FILE_ID as the share code and the download link
                // formed from the site address plus FILE_ID.
                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    // an answer without DATA (an error echo) is a failed upload
                    final JSONObject data = result == null ? null : result.optJSONObject(RESP_DATA);
                    if (data != null) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button, labelled download, opens the app page for
                                // that package when the store package is installed, and a web page
                                // otherwise.
                                if (which == AlertDialog.BUTTON_NEGATIVE) {// 点击的下载客户端
                                    Intent i;
                                    if (FePackage.isPackageInstalled("com.android.vending", act.getPackageManager())) {
                                        i = FePackage.openAppWithPackageName("com.geek.ishare1190");
                                    } else {
                                        i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("http://www.fileshare.example/Home/App"));
                                    }
                                    act.startActivity(i);
                                } else if (which == AlertDialog.BUTTON_NEUTRAL) {
                                    iShareFileShareListener.showMenu(act, file.getName(),
                                            "http://fileshare.example/" + data.optString(iShareUtil.RESP_FILE_ID));
                                }
                            }
                        };
                        // The positive button, labelled cancel, has a null listener, so it only
                        // closes the dialog.
                        new AlertDialog.Builder(act)
                                .setTitle(R.string.ishare)
                                .setMessage(
                                        act.getString(R.string.upload_success_msg) + "\n\n"
                                                + act.getString(R.string.share_code) + ": "
                                                + data.optString(iShareUtil.RESP_FILE_ID) + "\n"
                                                + act.getString(R.string.download_link)
                                                + "http://fileshare.example/" + data.optString(iShareUtil.RESP_FILE_ID) + "\n\n"
                                                + act.getString(R.string.download_ishare_client)).setPositiveButton(R.string.cancel, null)
                                .setNeutralButton(R.string.share, listener).setNegativeButton(R.string.download, listener).show();
                    } else {
                        // The failure dialog has no buttons and is closed by back or by touching
                        // outside.
                        new AlertDialog.Builder(act).setTitle(R.string.ishare)
                                .setMessage(R.string.upload_fail)
                                .show();
                    }
                }
            }.setShowProgress(true).setTitle(R.string.ishare).execute();
        }
    }

    /**
     * Posts the JSON as the form field "Msg" along with the TOKEN and CHANNEL headers, then reads
     * the whole body as UTF-8 and parses it. The status code is not checked, so a body that is not
     * JSON throws JSONException to the caller, which PreUpload catches.
     */
    private static JSONObject sendJsonAndGetResultJson(JSONObject jobj,
                                                       String server) throws ClientProtocolException, IOException,
            JSONException {
        DefaultHttpClient httpclient = NetworkUtil.getHttpClient();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("Msg", jobj.toString()));
        HttpPost httppost = new HttpPost(server);
        httppost.setHeader(
                "Accept",
                "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        httppost.setHeader(
                "User-Agent",
                "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.6) Gecko/20061201 Firefox/2.0.0.6 (Ubuntu-feisty)");
        httppost.setHeader("ContentType",
                "application/x-www-form-urlencoded;charset=utf-8");
        httppost.setHeader("TOKEN", getToken());
        httppost.setHeader("CHANNEL", "ANDROID-FE");
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity resEntity = response.getEntity();
        // Buffers the body in memory so its content can be read in full into one string.
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resEntity);
        String re = FeUtil.convertStreamToString(
                new BufferedInputStream(bufHttpEntity.getContent()), "UTF-8");
        return new JSONObject(re);
    }
}
