package org.melrilin.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Exchanger;
import java.util.concurrent.Executor;

/**
 * Runs every task on one thread with its own Looper, in the order they were posted.
 */
public class LooperExecutor implements Executor {
    private final Handler handler;

    public LooperExecutor(){
        HandlerThread thread = new HandlerThread("LooperExecutor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void execute(Runnable runnable){
        handler.post(runnable);
    }

    // Waits for the other side of the handshake and returns its value.
    public static <T> T exchange(Exchanger<T> exchanger, T value){
        try {
            return exchanger.exchange(value);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
