/*
 * Stand-in for the app's server. The app's code names fixed hosts (www.wristband.example,
 * 203.0.113.10, www.tips.example) that cannot be reached here; this small HTTP server on
 * 127.0.0.1 answers the same calls on the same paths (/Wrist/test, /Wrist/UploadFile,
 * /Wrist/UploadErrorLog, /Wrist/FeedBackService, /Wrist/Upgrate, /Wrist/Tips), the way
 * AppServerManager and AppUpgrade send them and parse the answers. Everything it is given is
 * kept in memory for the life of the server. It needs nothing outside the JDK.
 *
 * In tests: AppServer server = AppServer.start(0); ... server.url(); ... server.stop();
 * Alone:    java com.zalvazo.smartwristband.stubs.AppServer PORT [VERSION_CODE APK_FILE]
 */
package com.zalvazo.smartwristband.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app server stand-in: accounts, profiles, avatars, logs, feedback, uploads, tips, upgrade. */
public class AppServer implements HttpHandler {
    /** ZalvaZo_Code of the errors: 10000 is ResultInfo.ERROR_CODE_NO_REGISTER. */
    public static final int ERR_NOT_REGISTERED = 10000;
    public static final int ERR_WRONG_PASSWORD = 10001;
    public static final int ERR_NAME_TAKEN = 10002;
    public static final int ERR_EMAIL_TAKEN = 10003;
    public static final int ERR_BAD_REQUEST = 10004;
    public static final int ERR_UNKNOWN_CALL = 10005;

    /** The tips data file, relative to the project root (where surefire runs). */
    public static final String TIPS_FILE = "stubs/server/tips.json";

    private static final String HEAD_ICON_PATH = "/Wrist/HeadIcon/";
    private static final String DOWNLOAD_PATH = "/Wrist/Download/";
    private static final Pattern HEAD_ICON_FILE = Pattern.compile(HEAD_ICON_PATH + "(\\d{1,9})\\.png");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

    /** A file received in a multipart request (an avatar or an error log). */
    public static final class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        /** The file's bytes as UTF-8 text (an error log is text). */
        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** An account: its UId is its index in mUsers plus one. */
    private static final class User {
        final String name;
        final String password;
        final String email;

        User(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    /** A failed call, answered as a ZalvaZo_Error body. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer mServer;
    private final String mUrl;
    private final int mUpgradeVersionCode;
    private final File mUpgradeApk;
    private final Map<?, ?> mTips;
    private final List<User> mUsers = new ArrayList<>();
    private final Map<Integer, String> mProfiles = new HashMap<>();
    private final Map<Integer, Upload> mHeadIcons = new HashMap<>();
    private final List<Upload> mErrorLogs = new ArrayList<>();
    private final List<Map<String, String>> mFeedbacks = new ArrayList<>();
    /** Uploaded records by "Sports:UId" or "Sleep:UId": the raw JSON arrays and their count. */
    private final Map<String, List<String>> mRecords = new HashMap<>();
    private final Map<String, Integer> mRecordCounts = new HashMap<>();

    private AppServer(int port, int upgradeVersionCode, File upgradeApk) throws IOException {
        mTips = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(Paths.get(TIPS_FILE)),
                StandardCharsets.UTF_8));
        mUpgradeVersionCode = upgradeVersionCode;
        mUpgradeApk = upgradeApk;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Starts a server with no upgrade on the port (0: any free port). */
    public static AppServer start(int port) throws IOException {
        return start(port, 0, null);
    }

    /**
     * Starts a server on the port (0: any free port) that offers the APK file as an upgrade to
     * every app whose version code is below upgradeVersionCode (apk null: no upgrade).
     */
    public static AppServer start(int port, int upgradeVersionCode, File apk) throws IOException {
        AppServer server = new AppServer(port, upgradeVersionCode, apk);
        server.mServer.start();
        return server;
    }

    /** "http://127.0.0.1:PORT", the address to give the app's server setting. */
    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Registers an account as Regist does; returns its UId (a taken name or email throws). */
    public synchronized int register(String name, String password, String email) {
        for (User user : mUsers) {
            if (user.name.equals(name)) {
                throw new ApiError(ERR_NAME_TAKEN, "user name taken: " + name);
            } else if (!email.isEmpty() && user.email.equalsIgnoreCase(email)) {
                throw new ApiError(ERR_EMAIL_TAKEN, "email taken: " + email);
            }
        }
        mUsers.add(new User(name, password, email));
        return mUsers.size();
    }

    /** The profile JSON as the app last sent it in AddUserInfo, or null. */
    public synchronized String profile(int uid) {
        return mProfiles.get(uid);
    }

    public synchronized List<Upload> errorLogs() {
        return new ArrayList<>(mErrorLogs);
    }

    /** Each feedback's fields: UId, ContactWay, Message. */
    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<>(mFeedbacks);
    }

    /** The Sports arrays the user uploaded, as sent. */
    public synchronized List<String> sports(int uid) {
        return records("Sports", uid);
    }

    public synchronized List<String> sleeps(int uid) {
        return records("Sleep", uid);
    }

    /** The number of sport records the user uploaded. */
    public synchronized int sportCount(int uid) {
        return mRecordCounts.getOrDefault("Sports:" + uid, 0);
    }

    public synchronized int sleepCount(int uid) {
        return mRecordCounts.getOrDefault("Sleep:" + uid, 0);
    }

    private List<String> records(String kind, int uid) {
        return new ArrayList<>(mRecords.getOrDefault(kind + ":" + uid, Collections.emptyList()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Upload file = "GET".equals(exchange.getRequestMethod()) ? fileAt(path) : null;
            if (file != null) {
                send(exchange, 200, file.contentType, file.data);
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, Upload> files = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params, files);
            int status = 200;
            String body;
            try {
                body = answer(path, params.get("Action"), params, files);
            } catch (ApiError e) {
                status = e.code == ERR_UNKNOWN_CALL ? 404 : 200;
                body = Json.write(object("ZalvaZo_Error",
                        object("ZalvaZo_Code", e.code, "ZalvaZo_ErrorInfo", e.getMessage())));
            }
            send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Answers one call: the path and the Action choose it. */
    private synchronized String answer(String path, String action, Map<String, String> p,
            Map<String, Upload> files) {
        switch (path + "?Action=" + action) {
            case "/Wrist/test?Action=Regist":
                int uid = register(need(p, "username"), need(p, "password"), p.getOrDefault("email", ""));
                return Json.write(object("UId", uid, "HeadIcon", headIcon(uid)));
            case "/Wrist/test?Action=Longin":
                return Json.write(login(need(p, "username"), need(p, "password")));
            case "/Wrist/test?Action=AddUserInfo":
                return addUserInfo(need(p, "AddUserInfo"));
            case "/Wrist/test?Action=GetUserInfo":
                return getUserInfo(user(intParam(p, "UId")));
            case "/Wrist/test?Action=uploadsports":
                return uploadRecords("Sports", intParam(p, "UId"), need(p, "Sports"));
            case "/Wrist/test?Action=uploadsleep":
                return uploadRecords("Sleep", intParam(p, "UId"), need(p, "Sleep"));
            case "/Wrist/UploadFile?Action=HeadIcon":
                uid = user(intParam(p, "Uid"));
                mHeadIcons.put(uid, upload(files));
                return Json.write(object("UId", uid, "HeadIcon", headIcon(uid)));
            case "/Wrist/UploadErrorLog?Action=ErrCode":
                intParam(p, "Uid"); // a log names its sender (0 before any login)
                Upload log = upload(files);
                mErrorLogs.add(log);
                return Json.write(object("FileName", log.fileName, "Size", log.data.length));
            case "/Wrist/FeedBackService?Action=ClientFeedBack":
                Map<String, String> feedback = new LinkedHashMap<>();
                feedback.put("UId", String.valueOf(intParam(p, "UId")));
                feedback.put("ContactWay", p.getOrDefault("ContactWay", ""));
                feedback.put("Message", need(p, "Message"));
                mFeedbacks.add(Collections.unmodifiableMap(feedback));
                return Json.write(object("FeedBackId", mFeedbacks.size()));
            case "/Wrist/Upgrate?Action=Upgrade":
                return upgrade(intParam(p, "VersionCode"));
            case "/Wrist/Tips?Action=SportTips":
            case "/Wrist/Tips?Action=SleepTips":
                return tips(action, p.containsKey("Page") ? intParam(p, "Page") : 1);
            default:
                throw new ApiError(ERR_UNKNOWN_CALL, "no such call: " + path + " Action=" + action);
        }
    }

    /** Logs in by user name or email; the body is Regist's. */
    private Map<String, Object> login(String nameOrEmail, String password) {
        for (int i = 0; i < mUsers.size(); i++) {
            User user = mUsers.get(i);
            if (user.name.equals(nameOrEmail) || (!user.email.isEmpty() && user.email.equalsIgnoreCase(nameOrEmail))) {
                if (!user.password.equals(password)) {
                    throw new ApiError(ERR_WRONG_PASSWORD, "wrong password");
                }
                return object("UId", i + 1, "HeadIcon", headIcon(i + 1));
            }
        }
        throw new ApiError(ERR_NOT_REGISTERED, "not registered: " + nameOrEmail);
    }

    /** Keeps the profile JSON as given, under the UId it holds. */
    private String addUserInfo(String json) {
        Map<String, Object> info = jsonObject(json);
        Object uidValue = info.get(key(info, "UId"));
        int uid;
        try {
            uid = user(new BigDecimal(String.valueOf(uidValue)).intValueExact());
        } catch (ArithmeticException | NumberFormatException e) {
            throw new ApiError(ERR_BAD_REQUEST, "no UId in AddUserInfo: " + json);
        }
        mProfiles.put(uid, json);
        return Json.write(object("UId", uid));
    }

    /** The stored profile (only the UId before any AddUserInfo), its HeadIcon never null. */
    private String getUserInfo(int uid) {
        String json = mProfiles.get(uid);
        Map<String, Object> info = json != null ? jsonObject(json) : object("UId", String.valueOf(uid));
        info.put(key(info, "HeadIcon"), headIcon(uid));
        return Json.write(info);
    }

    /** The uploaded avatar's URL, else the profile's HeadIcon, else "". */
    private String headIcon(int uid) {
        if (mHeadIcons.containsKey(uid)) {
            return mUrl + HEAD_ICON_PATH + uid + ".png";
        }
        Map<String, Object> info = mProfiles.containsKey(uid) ? jsonObject(mProfiles.get(uid)) : object();
        Object icon = info.get(key(info, "HeadIcon"));
        return icon == null ? "" : String.valueOf(icon);
    }

    private String uploadRecords(String kind, int uid, String json) {
        Object records = parse(json);
        if (!(records instanceof List)) {
            throw new ApiError(ERR_BAD_REQUEST, kind + " is not a JSON array");
        }
        mRecords.computeIfAbsent(kind + ":" + uid, k -> new ArrayList<>()).add(json);
        mRecordCounts.merge(kind + ":" + uid, ((List<?>) records).size(), Integer::sum);
        return Json.write(object("UId", uid, "Count", ((List<?>) records).size()));
    }

    /** The upgrade offer when this server has a newer APK than the version asked, else "{}". */
    private String upgrade(int versionCode) {
        if (mUpgradeApk == null || mUpgradeVersionCode <= versionCode) {
            return "{}";
        }
        // UpModel: AppUpgrade only needs it present and always lets the user choose "later";
        // 0 says the upgrade is optional.
        return Json.write(object("VersionCode", mUpgradeVersionCode,
                "Version", String.valueOf(mUpgradeVersionCode),
                "UpDescribe", "Version " + mUpgradeVersionCode + " is ready (" + mUpgradeApk.length() + " bytes).",
                "DownPath", mUrl + DOWNLOAD_PATH + mUpgradeVersionCode + ".apk",
                "UpModel", 0));
    }

    /** One page of tips: the short tips on every page, the advice paragraphs PageSize at a time. */
    private String tips(String action, int page) {
        Map<?, ?> kind = (Map<?, ?>) mTips.get(action);
        List<?> advice = (List<?>) kind.get("Advise");
        int pageSize = ((Number) mTips.get("PageSize")).intValue();
        int pageCount = (advice.size() + pageSize - 1) / pageSize;
        if (page < 1 || page > pageCount) {
            throw new ApiError(ERR_BAD_REQUEST, "no page " + page + " of " + action);
        }
        String pageUrl = mUrl + "/Wrist/Tips?Action=" + action + "&Page=";
        return Json.write(object("Tips", kind.get("Tips"),
                "Advise", object("Content", advice.subList((page - 1) * pageSize, Math.min(page * pageSize, advice.size())),
                        "PrevPage", page > 1 ? pageUrl + (page - 1) : "",
                        "NextPage", page < pageCount ? pageUrl + (page + 1) : "",
                        "PageCount", pageCount)));
    }

    /** The file served by GET at an avatar's or the upgrade's URL, or null. */
    private synchronized Upload fileAt(String path) throws IOException {
        Matcher icon = HEAD_ICON_FILE.matcher(path);
        if (icon.matches()) {
            return mHeadIcons.get(Integer.parseInt(icon.group(1)));
        } else if (mUpgradeApk != null && path.equals(DOWNLOAD_PATH + mUpgradeVersionCode + ".apk")) {
            return new Upload(mUpgradeApk.getName(), "application/vnd.android.package-archive",
                    Files.readAllBytes(mUpgradeApk.toPath()));
        }
        return null;
    }

    /** The UId of a registered user, else ERR_NOT_REGISTERED. */
    private int user(int uid) {
        if (uid < 1 || uid > mUsers.size()) {
            throw new ApiError(ERR_NOT_REGISTERED, "not registered: UId " + uid);
        }
        return uid;
    }

    private static Upload upload(Map<String, Upload> files) {
        Upload file = files.get("portrait");
        if (file == null) {
            throw new ApiError(ERR_BAD_REQUEST, "no file \"portrait\"");
        }
        return file;
    }

    private static String need(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(ERR_BAD_REQUEST, "missing " + name);
        }
        return value;
    }

    private static int intParam(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(need(params, name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_BAD_REQUEST, name + " is not a number: " + params.get(name));
        }
    }

    private static Object parse(String json) {
        try {
            return Json.parse(json);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ERR_BAD_REQUEST, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObject(String json) {
        Object value = parse(json);
        if (!(value instanceof Map)) {
            throw new ApiError(ERR_BAD_REQUEST, "not a JSON object: " + json);
        }
        return (Map<String, Object>) value;
    }

    /** The map's key that equals name ignoring case (the app's model decides the case), or name. */
    private static String key(Map<String, Object> map, String name) {
        for (String key : map.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    /** A JSON object from key, value pairs, in order. */
    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Adds the pairs of a query or an application/x-www-form-urlencoded body. */
    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Adds the fields of a form or multipart/form-data body; a multipart file goes to files. */
    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, Upload> files)
            throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(type);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            readForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (type.startsWith("multipart/form-data") && boundary.find()) {
            readMultipart(body, "--" + boundary.group(1), params, files);
        }
    }

    private static void readMultipart(byte[] body, String delimiter, Map<String, String> params,
            Map<String, Upload> files) {
        // ISO-8859-1 maps each byte to one char, so indices in the text are indices in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int pos = text.indexOf(delimiter);
        while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
            int start = text.indexOf("\r\n", pos) + 2;
            int headEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + delimiter, headEnd);
            if (start < 2 || headEnd < 0 || end < 0) {
                throw new ApiError(ERR_BAD_REQUEST, "broken multipart body");
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = PART_NAME.matcher(head);
            Matcher fileName = PART_FILE_NAME.matcher(head);
            Matcher type = PART_TYPE.matcher(head);
            if (!name.find()) {
                throw new ApiError(ERR_BAD_REQUEST, "multipart part without a name");
            } else if (fileName.find()) {
                files.put(name.group(1), new Upload(fileName.group(1),
                        type.find() ? type.group(1) : "application/octet-stream", data));
            } else {
                params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Runs the server alone: PORT [VERSION_CODE APK_FILE]; prints its URL. */
    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: AppServer PORT [UPGRADE_VERSION_CODE APK_FILE]   (PORT 0: any free port)");
            System.exit(2);
        }
        AppServer server = args.length == 3
                ? start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]))
                : start(Integer.parseInt(args[0]));
        System.out.println(server.url());
    }
}
