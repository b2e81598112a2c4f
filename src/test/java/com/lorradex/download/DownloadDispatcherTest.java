/*
 * Checks that DownloadDispatcher.dispatch turns status codes into listener callbacks and calls
 * each registered listener alike. Recorder implements every callback of both listener types and
 * appends one word per call, so the log shows which statuses reached which callbacks, in order.
 */
package com.lorradex.download;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.lorradex.exception.BaseException;
import com.lorradex.listener.AbsDownloadListener;
import com.lorradex.listener.IDownloadListener;
import com.lorradex.listener.SpecialDownloadListener;
import com.lorradex.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadDispatcherTest {

    /**
     * Also implements SpecialDownloadListener, so callbacks that only that interface declares show
     * up in the log too.
     */
    static class Recorder extends AbsDownloadListener implements SpecialDownloadListener {
        final StringBuilder log = new StringBuilder();

        public void onIntercept(DownloadInfo i) { log.append("intercept "); }
        public void onPrepare(DownloadInfo i) { log.append("prepare "); }
        public void onStart(DownloadInfo i) { log.append("start "); }
        public void onProgress(DownloadInfo i) { log.append("progress "); }
        public void onPause(DownloadInfo i) { log.append("pause "); }
        public void onSuccessed(DownloadInfo i) { log.append("success "); }
        public void onCanceled(DownloadInfo i) { log.append("cancel "); }
        public void onFirstStart(DownloadInfo i) { log.append("firstStart "); }
        public void onFirstSuccess(DownloadInfo i) { log.append("firstSuccess "); }
        public void onFailed(DownloadInfo i, BaseException e) { log.append("failed:" + e.getMessage() + " "); }
        public void onRetry(DownloadInfo i, BaseException e) { log.append("retry "); }
        public void onRetryDelay(DownloadInfo i, BaseException e) { log.append("retryDelay "); }
        public void onExtendedStatus(DownloadInfo i) { log.append("extended "); }
    }

    @Test
    public void dispatchDeliversEachStatusToEveryListener() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        SparseArray<IDownloadListener> listeners = new SparseArray<>();
        listeners.put(1, first);
        // Keys 1 and 7 leave gaps in the SparseArray, so the check also covers a listener stored
        // under a non-adjacent key.
        listeners.put(7, second);
        DownloadInfo info = new DownloadInfo();
        BaseException error = new BaseException("net");
        // This call passes false for the flag, unlike every call in the loop.
        DownloadDispatcher.dispatch(1, listeners, false, info, error);
        // Twenty dispatches in all produce fourteen words per listener, so some statuses call no
        // callback. The string pins which ones do, and in what order.
        for (int status = -7; status <= 11; status++) {
            DownloadDispatcher.dispatch(status, listeners, true, info, error);
        }
        String expected = "intercept firstSuccess pause cancel success pause failed:net prepare start "
                + "progress retry firstStart retryDelay extended ";
        assertEquals(expected, first.log.toString());
        // Both listeners must have received the same sequence.
        assertEquals(expected, second.log.toString());
    }
}
