// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): a listener that can also hear an
// intercept.
package com.lorradex.listener;

import com.lorradex.model.DownloadInfo;

public abstract class AbsDownloadListener implements IDownloadListener {
    public void onIntercept(DownloadInfo info) {
    }
}
