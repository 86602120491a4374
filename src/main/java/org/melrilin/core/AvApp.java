package org.melrilin.core;

import android.content.Context;

import org.melrilin.EglBase;

/**
 * Process-wide state shared by every AvStreamer and AvPlayer: the engine's library, the one
 * executor all native calls run on, and the one EGL context.
 */
public class AvApp {
    private static final AvApp sInstance = new AvApp();
    private LooperExecutor mExecutor;
    private EglBase mEglBase;

    public static AvApp Inst(){
        return sInstance;
    }

    // Only the first call does any work; later calls return at once.
    public synchronized void Init(Context context){
        if(mExecutor != null)return;
        System.loadLibrary("melrilin");
        mExecutor = new LooperExecutor();
        mEglBase = new EglBase();
    }

    public LooperExecutor Executor(){
        return mExecutor;
    }

    public EglBase Egl(){
        return mEglBase;
    }
}
