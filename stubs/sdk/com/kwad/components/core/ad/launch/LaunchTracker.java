// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): no launch record is kept here.
package com.kwad.components.core.ad.launch;

public final class LaunchTracker {
    public static LaunchRecord getRecord(String userInfo) {
        return null;
    }

    public static void updateRecord(LaunchRecord record) {
    }

    public static class LaunchRecord {
        public void setKsdpFailed(boolean ksdpFailed) {
        }

        public void report() {
        }
    }
}
