/*
 * Keeps one process-wide instance that tracks whether the native engine is running. Repeated init
 * calls are cheap, and a finish without a prior successful init does nothing.
 */
package dalravex.engine;

import android.app.Activity;

import dalravex.exocrengine.DALRAVEXEngine;

/**
 * Starts and ends the recognition engine; initEngine while it runs does nothing more.
 */
public class EngineManager {

    private static final EngineManager INSTANCE = new EngineManager();

    /**
     * Set only when nativeInit succeeds and cleared by finishEngine, so it guards both directions
     * of the lifecycle.
     */
    private boolean running;

    public static EngineManager getInstance() {
        return INSTANCE;
    }

    public boolean initEngine(Activity activity) {
        if (!running) {
            // A negative nativeInit result leaves running false, so the next initEngine call tries
            // again. The engine is given the activity's private files directory.
            running = DALRAVEXEngine.nativeInit(activity.getFilesDir().getPath()) >= 0;
        }
        return running;
    }

    public void finishEngine() {
        if (running) {
            DALRAVEXEngine.nativeDone();
            running = false;
        }
    }
}
