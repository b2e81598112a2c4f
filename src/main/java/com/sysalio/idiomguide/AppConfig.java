package com.sysalio.idiomguide;

import com.sysalio.quizreward.BuildConfig;

/**
 * Backend addresses that the API clients try in order. The system property {@code api.base.url}
 * (a comma-separated list) replaces the built-in address, so a run or test can point the app at a
 * server on this machine.
 */
public final class AppConfig {
    public static final String[] API_BASE_URLS =
            System.getProperty("api.base.url", BuildConfig.API_BASE_URL).split("\\s*,\\s*");

    private AppConfig() {
    }
}
