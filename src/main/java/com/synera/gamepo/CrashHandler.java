/*
 * Catches every uncaught exception in the process once init has run, then reports it to the
 * server. It turns device details plus the exception's stack and cause chain into one plain-text
 * report. The report is sent as a single form field in an asynchronous POST, and then the process
 * is killed. reportException sends the same kind of report for an exception the caller has already
 * caught, without ending the process. Call getInstance and then init first, because the context
 * and HTTP client used by every report are only set there.
 */
package com.synera.gamepo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** @noinspection ExtractMethodRecommender*/
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    private static final String TAG = "CrashHandler";

    /**
     * Built once when the class loads, from SERVER_URL, so a later change to that value does not
     * move the endpoint.
     */
    private static final String CRASH_REPORT_URL = BuildConfig.SERVER_URL + "/log/apk/log/report";
    
    /**
     * The handler that was installed before init. It is only called when handleException returns
     * false, which happens only for a null throwable.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private OkHttpClient httpClient;

    private static CrashHandler instance;

    private CrashHandler() {
    }

    /**
     * Creates the single instance lazily; the synchronized block stops two threads that see null
     * at the same moment from both constructing one.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the application context rather than the passed one, so a crash report never holds on
     * to an activity. Call this once, early.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        // The 30-second timeouts are an upper bound only: after a crash, uncaughtException kills
        // the process three seconds after queuing the upload.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // True for every non-null throwable, even when building or sending the report failed, so
        // the default handler is skipped in practice.
        boolean handled = handleException(e);
        
        if (!handled && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            try {
                // enqueue returns at once and the POST runs on OkHttp's own threads, so this pause
                // gives the upload a chance to leave before the process dies.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {}
            
            android.os.Process.killProcess(android.os.Process.myPid());
            // Runs only if killProcess did not end the process immediately; status 1 marks an
            // abnormal exit.
            System.exit(1);
        }
    }
    
    /**
     * Builds and queues a report for a crash. Each step has its own fallback text, so a failure in
     * one step still sends a reduced report rather than nothing.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        
        try {
            Map<String, String> deviceInfo;
            try {
                // Throws a NullPointerException if init was never called, because mContext is
                // null; the catch below then sends a two-entry map instead.
                deviceInfo = collectDeviceInfo();
            } catch (Exception e) {
                deviceInfo = new HashMap<>();
                deviceInfo.put("error", "设备信息收集失败: " + e.getMessage());
                deviceInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
            }
            
            String crashInfo;
            try {
                crashInfo = getCrashInfo(ex);
            } catch (Exception e) {
                crashInfo = "获取异常信息失败: " + e.getMessage() + 
                    "\n原始异常: " + ex.getClass().getName() + " - " + 
                    (ex.getMessage() != null ? ex.getMessage() : "无消息");
            }
            
            // Makes sure the report always carries at least the exception class and message.
            if (crashInfo == null || crashInfo.trim().isEmpty()) {
                crashInfo = "异常信息为空，但捕获到异常类型: " + ex.getClass().getName() + 
                    "\n异常消息: " + (ex.getMessage() != null ? ex.getMessage() : "无消息") +
                    "\n时间: " + System.currentTimeMillis();
            }
            
            reportCrashToServer(deviceInfo, crashInfo);
            
            return true;
        } catch (Exception e) {
            // Second attempt with a minimal report that avoids collectDeviceInfo and getCrashInfo.
            // If this also throws, nothing is sent.
            try {
                String errorInfo = "异常处理失败\n原始异常: " + ex.getClass().getName() + 
                    "\n异常消息: " + (ex.getMessage() != null ? ex.getMessage() : "无消息") +
                    "\n处理错误: " + e.getMessage() +
                    "\n时间: " + System.currentTimeMillis();
                
                Map<String, String> fallbackDeviceInfo = new HashMap<>();
                fallbackDeviceInfo.put("packageName", mContext != null ? mContext.getPackageName() : "unknown");
                fallbackDeviceInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
                
                reportCrashToServer(fallbackDeviceInfo, errorInfo);
            } catch (Exception ignored) {
            }
        }
        return true;
    }
    
    /**
     * Gathers version, OS, device and package details as string pairs. If the package lookup
     * fails, versionName and versionCode are simply missing. The map is a HashMap, so its entries
     * print in hash order, not in the order they are added.
     */
    private Map<String, String> collectDeviceInfo() {
        Map<String, String> infos = new HashMap<>();
        
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = String.valueOf(pi.versionCode);
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        
        infos.put("osVersion", Build.VERSION.RELEASE);
        infos.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
        
        infos.put("deviceModel", Build.MODEL);
        infos.put("deviceBrand", Build.BRAND);
        infos.put("deviceManufacturer", Build.MANUFACTURER);
        
        infos.put("packageName", mContext.getPackageName());
        
        infos.put("timestamp", String.valueOf(System.currentTimeMillis()));
        
        return infos;
    }
    
    /**
     * Writes a header with type, message, thread and epoch millis, then the stack trace, then each
     * cause with its own trace. For example, an exception wrapping two nested causes yields
     * sections "Level 1" and "Level 2". When called from uncaughtException, the current thread is
     * the one that crashed.
     */
    private String getCrashInfo(Throwable ex) {
        if (ex == null) {
            return "异常对象为null";
        }
        
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        
        try {
            // 1024 is only the starting capacity; the buffer grows for longer traces.
            stringWriter = new StringWriter(1024);
            printWriter = new PrintWriter(stringWriter);
            
            printWriter.println("异常类型: " + ex.getClass().getName());
            printWriter.println("异常消息: " + 
                (ex.getMessage() != null ? ex.getMessage() : "无异常消息"));
            printWriter.println("线程名称: " + Thread.currentThread().getName());
            printWriter.println("时间戳: " + System.currentTimeMillis());
            printWriter.println();
            
            try {
                StackTraceElement[] stackTrace = ex.getStackTrace();
                if (stackTrace != null && stackTrace.length > 0) {
                    printWriter.println("=== 异常堆栈 ===");
                    for (StackTraceElement element : stackTrace) {
                        printWriter.println("\tat " + element);
                    }
                } else {
                    printWriter.println("=== 异常堆栈 ===");
                    printWriter.println("无堆栈信息可用");
                }
            } catch (Exception e) {
                printWriter.println("获取异常堆栈失败: " + e.getMessage());
            }
            
            // Walk the cause chain, at most 10 levels deep
            try {
                Throwable cause = ex.getCause();
                int causeLevel = 0;
                // The cap keeps output finite even if causes refer back to each other in a loop.
                while (cause != null && causeLevel < 10) {
                    causeLevel++;
                    printWriter.println("\n=== Caused by (Level " + causeLevel + ") ===");
                    printWriter.println("异常类型: " + cause.getClass().getName());
                    printWriter.println("异常消息: " + 
                        (cause.getMessage() != null ? cause.getMessage() : "无异常消息"));
                    try {
                        StackTraceElement[] causeStackTrace = cause.getStackTrace();
                        if (causeStackTrace != null && causeStackTrace.length > 0) {
                            for (StackTraceElement element : causeStackTrace) {
                                printWriter.println("\tat " + element);
                            }
                        } else {
                            printWriter.println("无堆栈信息");
                        }
                    } catch (Exception e) {
                        printWriter.println("获取原因异常堆栈失败: " + e.getMessage());
                    }
                    cause = cause.getCause();
                }
                
                // Printed whenever ten cause levels were written.
                if (causeLevel >= 10) {
                    printWriter.println("\n警告: 异常链过深，已截断");
                }
            } catch (Exception e) {
                printWriter.println("\n处理异常链时发生错误: " + e.getMessage());
            }
            
            printWriter.flush();
            
            String result = stringWriter.toString();
            if (result == null || result.trim().isEmpty()) {
                return "无法生成异常信息\n异常类型: " + ex.getClass().getName() + 
                    "\n异常消息: " + (ex.getMessage() != null ? ex.getMessage() : "无消息");
            }
            
            return result;
            
        } catch (OutOfMemoryError e) {
            return "内存不足，无法生成完整异常信息\n异常类型: " + ex.getClass().getName();
        } catch (Exception e) {
            return "生成异常信息失败: " + e.getMessage() + 
                "\n原始异常: " + ex.getClass().getName() + " - " + 
                (ex.getMessage() != null ? ex.getMessage() : "无消息");
        } finally {
            // Each close has its own try, so a failure in one does not skip the other or replace
            // the returned value.
            if (printWriter != null) {
                try {
                    printWriter.close();
                } catch (Exception ignored) {
                }
            }
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Assembles a report with a formatted local time header, device lines and the crash text, then
     * queues it as form field logContent. Any exception is swallowed, for example a null
     * httpClient before init, and then nothing is sent.
     */
    private void reportCrashToServer(Map<String, String> deviceInfo, String crashInfo) {
        try {

            if (deviceInfo == null) {
                deviceInfo = new HashMap<>();
                deviceInfo.put("error", "设备信息为null");
                deviceInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
            }
            
            if (crashInfo == null || crashInfo.trim().isEmpty()) {
                crashInfo = "崩溃信息为空，时间: " + System.currentTimeMillis();
            }
            
            StringBuilder logContent = new StringBuilder();
            // Uses the device's default locale and time zone, so the report time is local and may
            // differ from the epoch values in the body.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            
            logContent.append("=== 崩溃报告 ===\n");
            logContent.append("报告时间: ").append(timestamp).append("\n");
            logContent.append("\n");
            
            logContent.append("=== 设备信息 ===\n");
            if (!deviceInfo.isEmpty()) {
                for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                    logContent.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                }
            } else {
                logContent.append("设备信息为空\n");
            }
            
            logContent.append("\n");
            logContent.append("=== 崩溃异常信息 ===\n");
            logContent.append(crashInfo);
            
            String finalContent = logContent.toString();
            if (finalContent == null || finalContent.trim().isEmpty()) {
                finalContent = "完整崩溃报告生成失败，时间: " + timestamp;
            }

            FormBody requestBody = new FormBody.Builder()
                    .add("logContent", finalContent)
                    .build();
            
            Request request = new Request.Builder()
                    .url(CRASH_REPORT_URL)
                    .post(requestBody)
                    .addHeader("User-Agent", "Android-CrashReport")
                    .build();
            
            // Asynchronous. ReportCallback closes the response and ignores failures, so a report
            // that fails to send is not retried.
            httpClient.newCall(request).enqueue(new ReportCallback());
            
        } catch (Exception ignored) {
        }
    }
    
    /**
     * For exceptions the caller has caught. It runs the same collect, format and send steps as
     * handleException, but never kills the process. A null argument or any failure sends nothing,
     * and nothing is reported back to the caller.
     */
    public void reportException(Throwable ex) {
        if (ex == null) {
            return;
        }
        
        try {
            Map<String, String> deviceInfo;
            try {
                deviceInfo = collectDeviceInfo();
            } catch (Exception e) {
                deviceInfo = new HashMap<>();
                deviceInfo.put("error", "设备信息收集失败: " + e.getMessage());
                deviceInfo.put("timestamp", String.valueOf(System.currentTimeMillis()));
            }
            
            String crashInfo;
            try {
                crashInfo = getCrashInfo(ex);
            } catch (Exception e) {
                crashInfo = "手动上报异常信息获取失败: " + e.getMessage() + 
                    "\n原始异常: " + ex.getClass().getName() + " - " + 
                    (ex.getMessage() != null ? ex.getMessage() : "无消息");
            }
            
            if (crashInfo == null || crashInfo.trim().isEmpty()) {
                crashInfo = "手动上报异常信息为空\n异常类型: " + ex.getClass().getName() + 
                    "\n异常消息: " + (ex.getMessage() != null ? ex.getMessage() : "无消息") +
                    "\n时间: " + System.currentTimeMillis();
            }
            
            reportCrashToServer(deviceInfo, crashInfo);
            
        } catch (Exception ignored) {
        }
    }
}
