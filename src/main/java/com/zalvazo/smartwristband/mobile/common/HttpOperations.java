package com.zalvazo.smartwristband.mobile.common;

import android.util.Log;

import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's HTTP calls to its server, made on AppServerManager's worker threads. Each returns the
 * body as a String on success and a ResultInfo on failure: a body holding ZalvaZo_Error, an HTTP
 * error status or an I/O error. Every failure is also posted to AppApplication.globalHandler.
 *
 * The server setting: when the Java system property smartwristband.server is set (e.g.
 * http://127.0.0.1:8123), the scheme, host and port of every URL are replaced by it (path and query
 * kept); unset, the URLs stay as the code gives them. It is read at each call.
 */
public class HttpOperations {

    private static final String TAG = "HttpOperations";
    private static final String SERVER_PROPERTY = "smartwristband.server";
    private static final String CHARSET = "UTF-8";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /** ResultInfo code of an I/O error (no HTTP status) */
    private static final int IO_ERROR_CODE = -1;

    private HttpOperations() {
    }

    /**
     * POSTs params to url for action: multipart/form-data with the files under their field names
     * when files is not null, else an urlencoded form.
     */
    public static Object _post(AppApplication app, String url, String action,
            Map<String, Object> params, Map<String, File> files) {
        HttpURLConnection conn = null;
        try {
            conn = open(withAction(url, action));
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (files != null) {
                String boundary = "----SmartWristband" + System.currentTimeMillis();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                writeMultipart(conn.getOutputStream(), boundary, params, files);
            } else {
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + CHARSET);
                OutputStream out = conn.getOutputStream();
                out.write(encodeParams(params).getBytes(CHARSET));
                out.close();
            }
            return readResult(app, conn);
        } catch (IOException e) {
            return fail(app, new ResultInfo(IO_ERROR_CODE, e.toString()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * GETs url (parameters already in it, see _MakeURL) for action.
     */
    public static Object http_get(AppApplication app, String url, String action) {
        HttpURLConnection conn = null;
        try {
            conn = open(withAction(url, action));
            conn.setRequestMethod("GET");
            return readResult(app, conn);
        } catch (IOException e) {
            return fail(app, new ResultInfo(IO_ERROR_CODE, e.toString()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * url with params added to its query ("&" when it already has a "?").
     */
    public static String _MakeURL(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + encodeParams(params);
    }

    /**
     * url pointed at the server of the smartwristband.server property when it is set: its scheme,
     * host and port replaced, path and query kept. Unset, url as it is.
     */
    public static String applyServerSetting(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (StringUtils.isEmpty(server)) {
            return url;
        }
        try {
            URL original = new URL(url);
            if (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            return server + original.getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    // the server takes the action from the query; the feedback and tips URLs already carry one
    private static String withAction(String url, String action) {
        if (url.contains("Action=")) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "Action=" + encode(action);
    }

    private static HttpURLConnection open(String url) throws IOException {
        String target = applyServerSetting(url);
        Log.i(TAG, "request " + target);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        return conn;
    }

    private static Object readResult(AppApplication app, HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = in == null ? "" : readBody(in);
        if (body.contains(ResultInfo.RESULT_INFO_TAG)) {
            ResultInfo info = parseError(body);
            if (info != null) {
                return fail(app, info);
            }
        }
        if (status < 200 || status >= 300) {
            return fail(app, new ResultInfo(status, conn.getResponseMessage()));
        }
        return body;
    }

    private static ResultInfo parseError(String body) {
        try {
            return ResultInfo.parse(new ByteArrayInputStream(body.getBytes(CHARSET)));
        } catch (RuntimeException e) {
            // not a JSON object: the tag is only in the text
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static ResultInfo fail(AppApplication app, ResultInfo info) {
        Log.i(TAG, "failed " + info);
        app.globalHandler.obtainMessage(info.getResultCode(), info).sendToTarget();
        return info;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString(CHARSET);
    }

    private static void writeMultipart(OutputStream out, String boundary,
            Map<String, Object> params, Map<String, File> files) throws IOException {
        try {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                            + entry.getValue() + "\r\n").getBytes(CHARSET));
                }
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                out.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes(CHARSET));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
        } finally {
            out.close();
        }
    }

    private static String encodeParams(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
            }
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
