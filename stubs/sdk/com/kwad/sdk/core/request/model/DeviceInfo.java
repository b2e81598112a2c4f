// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): only the fields DpResultReport
// writes.
package com.kwad.sdk.core.request.model;

import org.json.JSONObject;

public class DeviceInfo {
    public String oaid;
    public String romName;
    public int osApi;
    public String osVersion;
    public String language;
    public String deviceVendor;
    public String deviceModel;
    public String deviceBrand;
    public String arch;
    public String kwaiVersionName;
    public String kwaiNebulaVersionName;

    public void parseJson(JSONObject json) {
        oaid = json.optString("oaid");
        romName = json.optString("romName");
        osApi = json.optInt("osApi");
        osVersion = json.optString("osVersion");
        language = json.optString("language");
        deviceVendor = json.optString("deviceVendor");
        deviceModel = json.optString("deviceModel");
        deviceBrand = json.optString("deviceBrand");
        arch = json.optString("arch");
        kwaiVersionName = json.optString("kwaiVersionName");
        kwaiNebulaVersionName = json.optString("kwaiNebulaVersionName");
    }
}
