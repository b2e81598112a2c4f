/*
 * Turns a numeric download status into one callback on each registered listener, passing the
 * download info and, for failure and retry codes, the exception. The listener array is copied
 * under its own lock before the loop, so callbacks run outside the lock and can add or remove
 * listeners without changing the current pass. A single catch wraps the whole loop, so a listener
 * that throws ends delivery to the listeners after it.
 */
package com.lorradex.download;

import android.util.SparseArray;

import com.lorradex.model.DownloadInfo;
import com.lorradex.log.Logger;
import com.lorradex.exception.BaseException;
import com.lorradex.listener.AbsDownloadListener;
import com.lorradex.listener.IDownloadListener;
import com.lorradex.listener.SpecialDownloadListener;

public class DownloadDispatcher {
    /**
     * Passes the given status to every listener of a snapshot of the array; errors are logged, not thrown.
     */
    public static void dispatch(int status, SparseArray<IDownloadListener> listeners, boolean shouldNotify, DownloadInfo downloadInfo, BaseException baseException) {
        try {
            // Nothing happens, and no copy is taken, when shouldNotify is false or the array is
            // null or empty.
            if (shouldNotify && listeners != null && listeners.size() > 0) {
                SparseArray listenersCopy;
                // The copy is only consistent with writers that also synchronize on this same
                // array object.
                synchronized (listeners) {
                    listenersCopy = listeners.clone();
                }

                // SparseArray keeps its keys in ascending order, so the listener with the lowest
                // key is called first.
                for (int index = 0; index < listenersCopy.size(); index++) {
                    int key = listenersCopy.keyAt(index);
                    Object listener = listenersCopy.get(key);
                    // Keys whose value is null in the copy are skipped.
                    if (listener != null) {
                        switch (status) {
                            // Only AbsDownloadListener subclasses receive status -7; other
                            // listeners ignore it.
                            case -7:
                                if (listener instanceof AbsDownloadListener) {
                                    ((AbsDownloadListener) listener).onIntercept(downloadInfo);
                                }
                                break;
                            case -6:
                                ((IDownloadListener) listener).onFirstSuccess(downloadInfo);
                                break;
                            // Statuses -5 and -2 both end up in onPause.
                            case -5:
                            case -2:
                                ((IDownloadListener) listener).onPause(downloadInfo);
                                break;
                            case -4:
                                ((IDownloadListener) listener).onCanceled(downloadInfo);
                                break;
                            case -3:
                                ((IDownloadListener) listener).onSuccessed(downloadInfo);
                                break;
                            // Only status -1, 5 and 7 pass the exception on, and it may be null if
                            // the caller gave none.
                            case -1:
                                ((IDownloadListener) listener).onFailed(downloadInfo, baseException);
                                break;
                            case 1:
                                ((IDownloadListener) listener).onPrepare(downloadInfo);
                                break;
                            case 2:
                                ((IDownloadListener) listener).onStart(downloadInfo);
                                break;
                            case 4:
                                ((IDownloadListener) listener).onProgress(downloadInfo);
                                break;
                            case 5:
                                ((IDownloadListener) listener).onRetry(downloadInfo, baseException);
                                break;
                            case 6:
                                ((IDownloadListener) listener).onFirstStart(downloadInfo);
                                break;
                            case 7:
                                ((IDownloadListener) listener).onRetryDelay(downloadInfo, baseException);
                                break;
                            // Only SpecialDownloadListener instances receive status 11; a status
                            // with no case, such as 0 or 3, reaches no listener.
                            case 11:
                                if (listener instanceof SpecialDownloadListener) {
                                    ((SpecialDownloadListener) listener).onExtendedStatus(downloadInfo);
                                }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // The caller carries on normally, but listeners after the one that threw are not
            // called for this status.
            Logger.logThrowable(throwable);
        }
    }
}
