/*
 * Report model for one deep-link dialog event, built through three factories that set status to
 * start 1, success 2 or fail 3, with the ROM name and version captured when the object is built.
 * beforeToJson flattens selected device fields and the event fields into the outgoing JSON, and
 * afterParseJson reads them back from the same flat object.
 */
package com.kwad.components.core.dpdialog.report;

import com.kwad.sdk.core.request.model.DeviceInfo;
import com.kwad.sdk.utils.JsonHelper;
import com.kwad.sdk.utils.RomUtils;

import org.json.JSONObject;

public final class DpResultReport extends com.kwad.sdk.commercial.model.CommercialReportModel {
    public String targetPackage;
    /**
     * Read from RomUtils at construction, before afterParseJson may replace them.
     */
    public String newRomName = RomUtils.getName();
    public String newRomVersion = RomUtils.getVersion();

    /**
     * 1、正常拉起 2、弹窗拉起成功 3、弹窗拒绝 4、无响应 5、超时
     */
    public int dpResult;
    public String extMsg;
    public int status;
    public DeviceInfo deviceInfo;

    // instances are created through the factory methods below
    private DpResultReport(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    // factory method to create model based on event status
    public static DpResultReport createStartReport(DeviceInfo deviceInfo) {
        // The factories leave targetPackage, dpResult and extMsg at their Java defaults.
        DpResultReport model = new DpResultReport(deviceInfo);
        model.status = 1;
        return model;
    }

    public static DpResultReport createSuccessReport(DeviceInfo deviceInfo) {
        DpResultReport model = new DpResultReport(deviceInfo);
        model.status = 2;
        return model;
    }

    public static DpResultReport createFailReport(DeviceInfo deviceInfo) {
        DpResultReport model = new DpResultReport(deviceInfo);
        model.status = 3;
        return model;
    }

    @Override
    public final void afterParseJson(JSONObject json) {
        super.afterParseJson(json);
        // A null json leaves the fields set at construction unchanged.
        if (json == null) {
            return;
        }
        // DeviceInfo is parsed from the top-level json itself, where beforeToJson also puts its
        // fields flat; missing event keys fall back to "" or 0.
        this.deviceInfo = new DeviceInfo();
        this.deviceInfo.parseJson(json);
        this.newRomName = json.optString("newRomName", "");
        this.newRomVersion = json.optString("newRomVersion", "");
        this.dpResult = json.optInt("dpResult", 0);
        this.extMsg = json.optString("extMsg", "");
        this.status = json.optInt("status", 0);
    }

    @Override
    public final void beforeToJson(JSONObject json) {
        super.beforeToJson(json);
        // Without deviceInfo nothing of this class is written, including status, dpResult and
        // extMsg.
        if (deviceInfo == null) {
            return;
        }
        JsonHelper.putValue(json, "oaid", deviceInfo.oaid);
        JsonHelper.putValue(json, "romName", deviceInfo.romName);
        JsonHelper.putValue(json, "osApi", deviceInfo.osApi);
        JsonHelper.putValue(json, "osVersion", deviceInfo.osVersion);
        JsonHelper.putValue(json, "language", deviceInfo.language);
        JsonHelper.putValue(json, "deviceVendor", deviceInfo.deviceVendor);
        JsonHelper.putValue(json, "deviceModel", deviceInfo.deviceModel);
        JsonHelper.putValue(json, "deviceBrand", deviceInfo.deviceBrand);
        JsonHelper.putValue(json, "arch", deviceInfo.arch);
        JsonHelper.putValue(json, "kwaiVersionName", deviceInfo.kwaiVersionName);
        JsonHelper.putValue(json, "kwaiNebulaVersionName", deviceInfo.kwaiNebulaVersionName);
        JsonHelper.putValue(json, "status", status);
        JsonHelper.putValue(json, "newRomName", newRomName);
        JsonHelper.putValue(json, "newRomVersion", newRomVersion);
        JsonHelper.putValue(json, "dpResult", dpResult);
        JsonHelper.putValue(json, "extMsg", extMsg);
    }
}
