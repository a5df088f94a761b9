/*
 * Reads an Activity Intent and turns it into startup values: a location id, a file or content Uri
 * to open, a date and time, a live flag, and whether only the home location is being shown.
 * parseIntent fills the public fields in a fixed order: the explicit locationId extra first, then
 * for VIEW intents a JSON payload or a weather URL query, then the data Uri's scheme decides
 * contentUri. Notification categories then map the resolved home id to HOME_ID, and homeOnly is
 * computed last from the fields already set, so the fields are meaningful only after parseIntent
 * returns.
 */
package app.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import core.Analytics
import filetype.FileTypes
import yo.lib.mp.model.YoModel
import org.json.JSONException
import org.json.JSONObject
import core.Logger
import rs.lib.mp.file.FileUtils
import time.TimeUtils
import yo.lib.mp.model.location.LocationManager
import util.JsonUtil
import yo.activity.YoActivityInputException
import yo.lib.mp.model.location.LocationId
import java.util.regex.Pattern

/**
 * Parses Activity intent and extracts app startup values from it.
 */
class ActivityInputParser {
    var locationId: String? = null
    var contentUri: Uri? = null
        private set
    var date: Long = 0
    var time: Long = 0
    var live: Boolean = false
    var homeOnly: Boolean = false
    private val context: Context

    init {
        context = YoModel.get().appContext()
    }

    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var data = intent.dataString
        this.locationId = intent.getStringExtra("locationId")
        if (locationId != null) {
            // An explicit extra must already start with "#" or "gn:"; anything else throws
            // IllegalStateException, not the declared YoActivityInputException.
            if (!locationId!!.startsWith("#") && !locationId!!.startsWith("gn:")) {
                throw IllegalStateException("gn missing, id=$locationId")
            }
        }

        if (Intent.ACTION_VIEW == action && data != null && "error" != data) {
            var jo: JSONObject? = null
            // The JSON and URL lookups run only when no locationId extra was given, so the extra
            // always wins.
            if (locationId == null) {
                try {
                    jo = JSONObject(data)
                    locationId = JsonUtil.getString(jo, "geoname_id")
                    // A geoname_id that lacks the "gn:" prefix goes through
                    // LocationId.normalizeIdOrNull; a prefixed one is kept as is.
                    if (locationId != null && !locationId!!.startsWith("gn:")) {
                        locationId = LocationId.normalizeIdOrNull(locationId)
                    }
                } catch (e: JSONException) {
                    // ignore
                    jo = null
                }

                if (locationId == null && data.indexOf("http://") != -1) {
                    val uri = Uri.parse(data)
                    var matcher = weatherUrlPattern.matcher(data);
                    if (matcher.matches()) {
                        var result = uri.getQueryParameter("location_id")
                        locationId = result
                        if (result != null) {
                            if (!result.startsWith("gn:")) {
                                throw IllegalStateException("gn missing, id=$result")
                            }
                        }
                    }
                }
            }

            // Only non-JSON data is treated as a possible file; http, https and remote paths are
            // cleared here so they never reach the scheme checks.
            if (jo == null) {
                if (data.indexOf("http://") == 0
                    || data.indexOf("https://") == 0
                    || FileUtils.isRemotePath(data)
                ) {
                    data = null
                }


                /* try to detect the file */if (data != null) {
                Logger.infoFormat("YoActivityInput", "parse: view %s", data)

                // dataString was non-null, so intent.data is expected to exist; checkNotNull
                // throws IllegalStateException if it does not.
                val uri = checkNotNull(intent.data)
                val scheme = uri.scheme
                if (scheme != null && scheme.startsWith("file")) {
                    contentUri = uri
                }

                // A content Uri whose last segment ends in ".yla" is accepted without type
                // detection; otherwise an undetectable type throws, and a detected type sets
                // contentUri only if it is openable or importable.
                if (scheme != null && scheme.startsWith("content")) {
                    val fileType = FileTypes.detect(uri.toString())
                    val path = uri.lastPathSegment
                    if (path != null && path.endsWith(".yla")) {
                        contentUri = uri
                    } else if (fileType == null) {
                        // we are not able to open it
                        contentUri = null
                        throw YoActivityInputException("Can not open uri")
                    } else if (fileType.isOpenable() || fileType.isImportable()) {
                        contentUri = uri
                    }
                }
            }
            }
        }

        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null);
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null);
            }
            // For notification opens, an id equal to resolveHomeId() is replaced by the HOME_ID
            // alias, which lets homeOnly below treat it as home.
            if (locationId != null) {
                val homeIdString = YoModel.instance().model().locationManager().resolveHomeId()
                if (locationId == homeIdString) {
                    locationId = LocationManager.HOME_ID
                }
            }
        }

        // Both values are later tested with TimeUtils.isUnset when homeOnly is computed.
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseTime(intent.getStringExtra("time"))

        live = intent.getBooleanExtra("live", false)
        // Any non-null action other than MAIN gives false; otherwise all conditions must hold, so
        // MAIN with locationId "gn:12" gives false, and MAIN with no location, date, time, content
        // or "origin" extra gives true.
        homeOnly = if (action != null && Intent.ACTION_MAIN != action) false
        else (LocationManager.HOME_ID == locationId || locationId == null)
                && TimeUtils.isUnset(time) && TimeUtils.isUnset(date)
                && contentUri == null
                && intent.getStringExtra("origin") == null
    }

    companion object {
        private val weatherUrlPattern: Pattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
