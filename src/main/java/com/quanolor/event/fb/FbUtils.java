/*
 * Builds a mobile Facebook OAuth dialog URL that asks for the access token to come back in the
 * redirect. It also sets a touch display and a fixed permission scope.
 */
package com.quanolor.event.fb;

import java.util.HashMap;
import java.util.Map;

public class FbUtils {
    private static final String FACEBOOK_URL = "https://m.facebook.com";

    public static String createLoginUrl(String nextPath, String appId) {
        String full_location = FACEBOOK_URL + "/dialog/oauth?client_id=" + appId + "&";

        Map<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("redirect_uri", nextPath);
        extraParams.put("display", "touch");
        extraParams.put("scope", "publish_stream,manage_friendlists");
        extraParams.put("response_type", "token");

        // The base URL already ends in "&", so the joined parameters follow it directly. Their
        // order follows HashMap iteration, not the order of the put calls.
        return full_location += genParamString(extraParams);
    }

    private static String genParamString(Map<String, String> extraParams)
    {
        StringBuffer buf = new StringBuffer();

        for(Map.Entry<String, String> entry : extraParams.entrySet())
        {
            buf.append(entry.getKey()).append("=").append(entry.getValue());
            buf.append("&");
        }
        // Drops the "&" left after the last pair, so {display=touch} becomes "display=touch". An
        // empty map gives an empty string.
        if(buf.length() > 0)
            buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }
}
