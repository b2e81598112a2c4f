/*
 * Gives PageCallback empty default handlers; onPageShown is final and cannot be overridden, while
 * onPageHidden can.
 */
package com.kwad.components.core.ad.presenter;

public abstract class PageCallbackAdapter implements PageCallback {

    @Override
    public final void onPageShown() {

    }

    @Override
    public void onPageHidden() {

    }
}
