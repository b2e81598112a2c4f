// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): a report model with JSON hooks; it
// has no fields of its own.
package com.kwad.sdk.commercial.model;

import org.json.JSONObject;

public class CommercialReportModel {
    public void parseJson(JSONObject json) {
        afterParseJson(json);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        beforeToJson(json);
        return json;
    }

    public void afterParseJson(JSONObject json) {
    }

    public void beforeToJson(JSONObject json) {
    }
}
