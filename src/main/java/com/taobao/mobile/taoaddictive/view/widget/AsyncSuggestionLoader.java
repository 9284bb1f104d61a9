/*
 * Runs a suggestion lookup only after typing pauses and drops results once a new edit begins.
 * beforeTextChanged marks the input busy and calls beforeWorking; afterTextChanged clears the flag
 * and, while work is on, posts a LoadRunnable with the current text 500 ms later on a background
 * HandlerThread. That runnable calls getSuggestion off the UI thread and posts UpdateRunnable to
 * the main looper, which calls updateSuggestion. Both runnables check work and inputBusy under
 * mLock, so setWork(false) or a new edit in progress stops results from being delivered.
 */
package com.taobao.mobile.taoaddictive.view.widget;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;

import com.taobao.mobile.taoaddictive.util.Log;

import java.util.List;

/**
 * Template for implementing common Input logic:
 * A. Cancel Working When InputText Change
 * B. Load Just When Stop Input
 *
 * 异步输入刷新结果
 *
 */

public abstract class AsyncSuggestionLoader<T> implements TextWatcher {

    /**
     * Guards work and inputBusy, which the UI thread, the load thread and the main-looper
     * runnables all read.
     */
    final Object mLock = new Object() ;

    private HandlerThread loadThread = null;
    private Handler loadHandler = null;
    private Handler uiHandler = null;
    /**
     * True between beforeTextChanged and afterTextChanged of one edit; any LoadRunnable that
     * checks it in that window skips its lookup or delivery.
     */
    private boolean inputBusy = false;
    /**
     * False until setWork(true), so no lookups run before that.
     */
    private boolean work = false;

    public AsyncSuggestionLoader() {
        init();
    }

    public void setWork(boolean isWork) {
        synchronized (mLock) {
            work = isWork;
        }
    }

    public boolean isWork() {
        synchronized (mLock) {
            return work;
        }
    }

    private void init() {
        // Bound to the main looper explicitly, so updateSuggestion runs on the UI thread whichever
        // thread builds the loader.
        uiHandler = new Handler(Looper.getMainLooper());
        loadThread = new HandlerThread("loadThread", Process.THREAD_PRIORITY_BACKGROUND);
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper());
    }


    /**
     * Ends the load thread. The screen that owns the input calls it when it is destroyed.
     */
    public void destroy() {
        // Runnables still queued on the load thread are dropped, so their lookups never run.
        loadThread.quit();
    }

    /**
     * Loads suggestions for the given input text on the load thread.
     */
    public abstract List<T> getSuggestion(String s);
    /**
     *
     * @param sugg, can be null
     */
    public abstract void updateSuggestion(List<T> sugg);
    /**
     * Before Work
     */
    public abstract void beforeWorking();


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        Log.d("", "search sugg >> watch before");
        synchronized (mLock) {
            if (inputBusy == false) {
                 inputBusy = true;
            }
        }

        // Called on every edit, even while work is off.
        beforeWorking();
    }



    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        Log.d("", "search sugg >> watch changed");
    }

    @Override
    public void afterTextChanged(Editable editable) {
        Log.d("", "search sugg >> watch after");

        synchronized (mLock) {
            // With work off, nothing is posted, and inputBusy stays set from beforeTextChanged.
            if (!work) {
                return;
            }
        }    // Work Flag Maybe Change...

        synchronized (mLock) {
            if (inputBusy == true) {
                inputBusy = false;
            }
        }

        // Each edit posts its own runnable; a runnable for earlier text still runs if it comes due
        // after a later edit has finished and cleared inputBusy.
        loadHandler.postDelayed(new LoadRunnable(editable.toString()), 500);
    }

    class LoadRunnable implements Runnable {
        private String key;



        public LoadRunnable(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            // work may have been turned off during the 500 ms wait.
            synchronized (mLock) {
                if (!work) {
                    return;
                }
            }
            // change during runnable run, be better to check!
            synchronized (mLock) {
                if (inputBusy == true) {
                    return;
                }
            }

            // Runs on the load thread without holding mLock, so edits can set inputBusy during the
            // lookup.
            List<T>  data = getSuggestion(key);
            synchronized(mLock) {
                // Results found while a new edit is in progress are discarded rather than shown.
                if (!inputBusy)
                    uiHandler.post(new UpdateRunnable(data));
            }
        }
    }

    class UpdateRunnable implements Runnable {
        List<T> data;

        public UpdateRunnable(List<T> d) {
            data = d;
        }

        @Override
        public void run() {
            // Checked again on the UI thread, since setWork(false) may have run after the lookup
            // was posted.
            synchronized (mLock) {
                if (!work) {
                    return;
                }
            }

            updateSuggestion(data);
        }
    }
}
