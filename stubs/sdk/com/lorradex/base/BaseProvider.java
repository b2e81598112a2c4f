// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): a provider of layout templates.
package com.lorradex.base;

import com.lorradex.ad.AdInfo;

public abstract class BaseProvider {
    public abstract String getTemplate(AdInfo adInfo, int type, int index);
}
