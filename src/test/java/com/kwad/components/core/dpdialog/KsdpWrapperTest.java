/*
 * Drives KsdpWrapper.handleDeepLink through its outcomes and records every callback in one log. It
 * runs the failed pre-checks, the successful results, the refusals, and an exception from the
 * launching component. It then checks what was stored on the AdTemplate, and that a DpResultReport
 * survives a JSON round trip. The component is registered with ComponentsManager and checkInit is
 * called before any real launch is attempted.
 */
package com.kwad.components.core.dpdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kwad.components.core.dpdialog.report.DpResultReport;
import com.kwad.components.core.offline.init.ksdp.KsdpComponents;
import com.kwad.sdk.components.ComponentsManager;
import com.kwad.sdk.core.download.launch.deeplink.DeepLinkCallback;
import com.kwad.sdk.core.request.model.DeviceInfo;
import com.kwad.sdk.core.response.model.AdTemplate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KsdpWrapperTest {

    @Test
    public void handleDeepLinkReportsStartThenResult() throws Exception {
        StringBuilder log = new StringBuilder();
        DeepLinkCallback callback = new DeepLinkCallback() {
            public void onPreCheckFailed(int code) { log.append("preCheckFailed" + code + " "); }
            public void onPreStart() { log.append("preStart "); }
            public void onStart() { log.append("start "); }
            public void onStartDPCheck() { log.append("check "); }
            public void onSuccess(int type) { log.append("success").append(type).append('\n'); }
            public void onError(Throwable t) {
                // Every error reaching this callback is expected to be a
                // KsdpWrapper.KsdpException; the cast fails the test otherwise.
                KsdpWrapper.KsdpException e = (KsdpWrapper.KsdpException) t;
                log.append(e.getMessage()).append(' ').append(e.getErrorType()).append(' ')
                        .append(e.isLaunchAppError()).append('\n');
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        String url = "example://open";
        // An empty address is refused before anything starts: the result is 0 and the log shows
        // preCheckFailed3.
        assertEquals(0, KsdpWrapper.handleDeepLink(context, "", "com.example", callback, null, null));
        // A null context is refused the same way, with code 4.
        assertEquals(0, KsdpWrapper.handleDeepLink(null, url, "com.example", callback, null, null));
        KsdpComponents component = new KsdpComponents();
        ComponentsManager.register(KsdpComponents.class, component);
        KsdpWrapper.checkInit();
        AdTemplate ad = new AdTemplate();
        // Results 1 and 2 end in onSuccess. Results 3, 4, 5 and 9 end in onError, with a message
        // "ksdp_onLaunchFail_" plus the result and a named error type. Each call still returns 1.
        for (int result : new int[] {1, 2, 3, 4, 5, 9}) {
            component.dpResult = result;
            assertEquals(1, KsdpWrapper.handleDeepLink(context, url, "com.example", callback, null, ad));
        }
        // An exception from the component gives result -1, an error type that carries the
        // exception's message, and isLaunchAppError true; a null ad is accepted here.
        component.launchError = new IllegalStateException("boom");
        assertEquals(1, KsdpWrapper.handleDeepLink(context, url, "com.example", callback, null, null));
        assertEquals("preCheckFailed3 preCheckFailed4 preStart start check success1\n"
                + "preStart start check success2\n"
                + "preStart start check ksdp_onLaunchFail_3 POPUP_DENIED false\n"
                + "preStart start check ksdp_onLaunchFail_4 NO_RESPONSE false\n"
                + "preStart start check ksdp_onLaunchFail_5 TIMEOUT false\n"
                + "preStart start check ksdp_onLaunchFail_9 FAIL_OTHER false\n"
                + "preStart start check ksdp_onLaunchFail_-1 EXECUTION_ERROR_boom true\n",
                log.toString());
        // The failures after the successes leave the stored success type in place and set
        // ksdpHadFail.
        assertEquals("POPUP_ALLOW", ad.ksdpSuccessType);
        assertTrue(ad.ksdpHadFail);

        DeviceInfo device = new DeviceInfo();
        device.oaid = "oaid-1";
        device.osApi = 35;
        DpResultReport report = DpResultReport.createFailReport(device);
        report.dpResult = 3;
        report.extMsg = "POPUP_DENIED";
        // The report's JSON carries the device fields flat, next to status and dpResult.
        JSONObject json = report.toJson();
        assertEquals("oaid-1", json.getString("oaid"));
        assertEquals(35, json.getInt("osApi"));
        assertEquals(3, json.getInt("status"));
        assertEquals(3, json.getInt("dpResult"));
        assertEquals("POPUP_DENIED", json.getString("extMsg"));
        DpResultReport parsed = DpResultReport.createStartReport(null);
        // Parsing into a report made from null device info restores status and rebuilds the nested
        // device info.
        parsed.parseJson(json);
        assertEquals(3, parsed.status);
        assertEquals("oaid-1", parsed.deviceInfo.oaid);
    }
}
