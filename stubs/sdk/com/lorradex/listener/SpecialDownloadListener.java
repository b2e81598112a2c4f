// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): a listener that also hears the
// extended status.
package com.lorradex.listener;

import com.lorradex.model.DownloadInfo;

public interface SpecialDownloadListener extends IDownloadListener {
    void onExtendedStatus(DownloadInfo info);
}
