/*
 * Gives the host's JS two calls. open builds a FloatWebView on the module's Activity from the
 * call's name and url, and keeps no reference to it here. isShow finds the window only through the
 * static FloatWebView.windowList and answers whether it exists and is showing.
 */
package com.dorrobex.modulefloatwebview;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleFloatWebView extends UZModule {

    public ModuleFloatWebView(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_open(UZModuleContext moduleContext) {
        new FloatWebView(getContext(), moduleContext, moduleContext.optString("name"), moduleContext.optString("url"));
    }

    public void jsmethod_isShow(UZModuleContext moduleContext) {
        FloatWebView floatWebView = FloatWebView.windowList.get(moduleContext.optString("name"));
        JSONObject json = new JSONObject();
        try {
            // A name with no window answers false instead of failing on null.
            json.put("status", floatWebView != null && floatWebView.isShow());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Answers once, passing true as the delete argument.
        moduleContext.success(json, true);
    }
}
