package com.sysalio.quizreward.ui.screens;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CourseWebViewClient extends WebViewClient {
    CourseWebViewClient() {}

    // Only http and https pages load inside the WebView; every other scheme is blocked.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        List<String> allowedSchemes = CollectionsKt.listOf("https", "http");
        // Returning true cancels the load. A URL without a scheme gives null, which is not in the
        // list, so it is blocked too.
        return !allowedSchemes.contains(request.getUrl().getScheme());
    }
}
