// Stand-in for the OpenInstall SDK (install-attribution service, not rebuilt here): only the
// members the app calls.
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppWakeUpAdapter {
    public abstract void onWakeUp(AppData appData);
}
