// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): a download's info.
package com.lorradex.model;

public class DownloadInfo {
}
