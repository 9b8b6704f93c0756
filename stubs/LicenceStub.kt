// Stand-in for the licence server (BuildConfig.LICENSE_API_BASE), used by tests and the start command.
// It always refuses: every /api/... call gets HTTP 401 (not 403/409, which the app reads as device
// limit / session taken) and a JSON `error` naming the refused call. It never answers entitled,
// premium, signed in or a token.
package app.ixvolor.stubs

import org.json.JSONObject

object LicenceStub {
    fun handle(r: Req): Res {
        val what = r.path.removePrefix("/api/").replace('/', ' ')
        val email = r.json().optString("email").takeIf { it.isNotBlank() }?.let { " für $it" } ?: ""
        return json(JSONObject().put("ok", false).put("error", "Lizenzserver lehnt ab: $what$email"), 401)
    }
}
