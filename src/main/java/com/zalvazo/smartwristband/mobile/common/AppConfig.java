/*
 * Persists app settings as a Java Properties file, reached through a lazily created single shared
 * instance. The constructor creates the directory path that AppUtils gives and an empty "config"
 * file in it, then keeps the file's path for all later access. Each read loads the whole file
 * again. Each write loads it, changes the loaded copy, and rewrites the whole file through
 * setProperties. I/O errors are printed and not thrown, so a failed read yields empty properties
 * and a failed write leaves the file as it was or partly written.
 */
package com.zalvazo.smartwristband.mobile.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AppConfig {

    public final static String CONF_APPLICATION_TIME_SYNC = "application_time_sync";
    public final static String CONF_APPLICATION_GOAL_CALORIC = "application_goal_caloric";

    public final static String CONF_COOKIE = "cookie";

    public final static String CONF_USERNAME = "user.name";
    public final static String CONF_HEADICON = "user.headicon";
    public final static String CONF_USERSEX = "user.sex";
    public final static String CONF_USERHEIGHT = "user.height";
    public final static String CONF_USERWEIGHT = "user.weight";
    public final static String CONF_USERID = "user.id";
    public final static String CONF_USERREMEMBER = "user.isRemember";
    public final static String CONF_USERBORN_DATE = "user.born.date";

    public final static String CONF_BLE_ADDRESS = "remote.ble.address";
    public final static String CONF_BLE_NAME = "remote.ble.name";

    public final static String TEST_CONFIG = "NetType";

    private String mConfigPath;
    private static AppConfig mInstance;

    /**
     * Builds the instance on the first call only; on later calls the context argument is ignored.
     */
    public static AppConfig getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppConfig(context);
        }
        return mInstance;
    }

    private AppConfig(Context context) {

        // mConfigPath holds the directory only until the line that replaces it with the file path;
        // the directory has to exist before createNewFile can succeed.
        mConfigPath = AppUtils.getAppConfigFilePath(context, "App_Config");
        File file = new File(mConfigPath);
        if (file.exists() == false) {
            file.mkdirs();
        }

        // If creating the file fails, the exception is only printed, so later reads hit the error
        // path and return empty properties.
        File tempFile = new File(mConfigPath + File.separator + "config");
        if (tempFile.exists() == false) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mConfigPath = tempFile.getPath();

    }

    /**
     * Never returns null: on a missing or unreadable file the Properties object is returned empty,
     * and any values loaded before the error are kept.
     */
    public synchronized Properties getProperties() {
        Properties pro = new Properties();

        FileInputStream ios = null;

        try {
            ios = new FileInputStream(new File(mConfigPath));
            pro.load(ios);
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return pro;
    }

    public String getConfig(String key) {
        Properties pro = getProperties();
        // A key that is not stored gives null.
        if (pro == null)
            return null;
        else
            return pro.getProperty(key);
    }

    /**
     * Merges the entries: keys in ps overwrite stored values, and other stored keys keep theirs.
     */
    public synchronized void setConfig(Properties ps) {
        Properties ppts = getProperties();
        ppts.putAll(ps);
        setProperties(ppts);
    }

    public synchronized void setConfig(String k, String v) {
        // A null value is skipped, leaving the file untouched; Properties.put would throw on null.
        if (v != null) {
            Properties ppts = getProperties();
            ppts.put(k, v);
            setProperties(ppts);
        }
    }

    /**
     * Keys that are absent are ignored, but the file is still rewritten, even when no items are
     * passed.
     */
    public synchronized void removeConfig(String... items) {
        Properties ppts = getProperties();
        for (String item : items) {
            ppts.remove(item);
        }
        setProperties(ppts);
    }

    /**
     * Truncates and rewrites the whole file; the "utf-8" argument to store is written as the
     * comment line at the top of the file.
     */
    private synchronized void setProperties(Properties ps) {
        FileOutputStream ios = null;
        try {
            ios = new FileOutputStream(new File(mConfigPath));
            ps.store(ios, "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }
}
