/*
 * Stand-in for the X5 web core SDK (Tencent TBS), which cannot be had here. It renders nothing:
 * it records what it is given. installLocalTbsCore keeps the version and package path, and
 * afterwards, on the main thread, reports onInstallFinish to the listener set by then; preInit
 * counts its calls and answers the callback.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static final int INSTALL_SUCCESS = 200;

    private static int installedVersion;
    private static String installedCorePath;
    private static TbsListener listener;
    private static final Map<String, Object> settings = new HashMap<>();
    private static int preInitCount;

    public static int getTbsVersion(Context context) {
        return installedVersion;
    }

    public static boolean canLoadX5(Context context) {
        return installedVersion > 0;
    }

    public static void reset(Context context) {
        installedVersion = 0;
        installedCorePath = null;
    }

    public static void installLocalTbsCore(Context context, int version, String path) {
        installedVersion = version;
        installedCorePath = path;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInstallFinish(INSTALL_SUCCESS);
        });
    }

    public static void setTbsListener(TbsListener tbsListener) {
        listener = tbsListener;
    }

    public static void initTbsSettings(Map<String, Object> map) {
        settings.putAll(map);
    }

    public static void preInit(Context context, PreInitCallback callback) {
        preInitCount++;
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(installedVersion > 0);
        }
    }

    public static String getInstalledCorePath() {
        return installedCorePath;
    }

    public static Map<String, Object> getSettings() {
        return settings;
    }

    public static int getPreInitCount() {
        return preInitCount;
    }
}
