/*
 * Keeps one process-wide Context and a Handler that runs on its own HandlerThread, not the UI
 * thread. Call init first; until then get and getMainHandler return null.
 */
package com.lge.wfcservice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class AppContext {
    private static Context sContext;
    private static Handler sMainHandler;
    private static HandlerThread sMainHandlerThread = new HandlerThread(AppContext.class.getSimpleName());

    public static Context get() {
        return sContext;
    }

    public static Handler getMainHandler() {
        return sMainHandler;
    }

    public static Looper getMainLooper() {
        return sMainHandlerThread.getLooper();
    }

    public static void init(Context context) {
        sContext = context;

        // The isAlive check stops repeated init calls from starting the thread a second time,
        // which would throw. The context is still replaced on every call.
        if (!sMainHandlerThread.isAlive()) {
            sMainHandlerThread.start();
            sMainHandler = new Handler(sMainHandlerThread.getLooper());
        }
    }

    public static Object getSystemService(String name) {
        Context context = get();
        return context != null ? context.getSystemService(name) : null;
    }
}
