// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): shows a short toast.
package com.kwad.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
