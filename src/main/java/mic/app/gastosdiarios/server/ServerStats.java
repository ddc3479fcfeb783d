/*
 * Reports app usage statistics to a remote server through Volley POST requests whose callbacks run
 * asynchronously. A stat record is created once through insertStat or insertStatAndCancel, and the
 * id the server returns is kept in idStat and persisted under "id_stat" so that later instances
 * reload it in the constructor. click and cancel send their request only once such an id exists,
 * and otherwise do nothing. Network errors and malformed responses are logged and recorded to
 * Crashlytics instead of being thrown.
 */
package mic.app.gastosdiarios.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.utils.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerStats {
    private static final String TAG = "SERVER_STATS";

    private final Function func;
    private final SharedPreferences preferences;

    public ServerStats(Context context) {
        this.func = new Function(context);
        this.preferences = func.getSharedPreferences();
        // An empty string here means no stat record has been created yet; it decides whether
        // createStat may run and whether click and cancel do anything.
        this.idStat = preferences.getString("id_stat", "");

        Log.i(TAG, "idStat: " + idStat);
    }

    private void onCancelResponse(JSONObject response) {
        Log.d(TAG, "cancel(): " + response.toString());

        if (isSuccess(response)) {
            Log.i(TAG, "Cancel was saved!");
        } else {
            Log.i(TAG, getString("message", response));
        }
    }

    private void onCancelError(VolleyError error) {
        captureException("cancel(): ", error);
    }

    private void captureException(String text, Exception exception) {
        Log.e(TAG, text);

        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private void createStat(boolean isDisable) {
        // idStat is only set when the create response arrives, so calls made before that response
        // each send another create request; calls after a successful response do nothing.
        if (idStat.isEmpty()) {
            String countryCode = preferences.getString("user_country_code", "");
            String date = func.getDate();
            // Month and year are sent as decimal strings derived from the same date value, so both
            // describe one moment.
            String month = String.valueOf(func.getMonthInteger(date));
            String year = String.valueOf(func.getYearInteger(date));
            JSONObject params = new JSONObject();

            insert("country_code", countryCode, params);
            insert("version", "V3", params);
            insert("month", month, params);
            insert("year", year, params);

            String url = getUrlServer("add_stat");
            // Exactly one of the flags "disable" or "screen" is sent, and the disable case also
            // switches the endpoint to add_stat_and_cancel.
            if (isDisable) {
                insert("disable", "1", params);
                url = getUrlServer("add_stat_and_cancel");
            } else {
                insert("screen", "1", params);
            }

            Log.i(TAG, "params: " + params);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    this::onCreateStatResponse,
                    this::onCreateStatError);

            AppController.getInstance().addToRequestQueue(jsonRequest, "add_stat");
        }
    }

    private void onClickResponse(JSONObject response) {
        Log.d(TAG, "click(): " + response.toString());

        if (isSuccess(response)) {
            Log.i(TAG, "Click was saved!");
        } else {
            Log.i(TAG, getString("message", response));
        }
    }

    private void onClickError(VolleyError error) {
        captureException("click(): ", error);
    }

    /**
     * A missing or non-string key yields "", so a success response without "id_stat" stores an
     * empty id and leaves creation possible again.
     */
    private String getString(String key, JSONObject jsonObject) {
        try {
            return jsonObject.getString(key);
        } catch (JSONException exception) {
            captureException("getString() : ", exception);
            return "";
        }
    }

    private String getUrlServer(String apiStats) {
        // The endpoint name is appended after the base URL, e.g. "add_click" gives
        // "...dbFunctions.php?call=add_click"; the stored "url_server_stats" preference overrides
        // the built-in base.
        return preferences.getString("url_server_stats", "https://api.example/api-stats/dbFunctions.php?call=") + apiStats;
    }

    private void onCreateStatResponse(JSONObject response) {
        Log.d(TAG, "createStat(): " + response.toString());

        if (isSuccess(response)) {
            // The id is updated in memory immediately, while apply() writes the preference
            // asynchronously.
            idStat = getString("id_stat", response);

            preferences.edit().putString("id_stat", idStat).apply();
            Log.i(TAG, "idStat: " + idStat);
        } else {
            Log.i(TAG, getString("message", response));
        }
    }

    private void insert(String key, String value, JSONObject params) {
        try {
            // If put fails, the failure is recorded and the key is simply omitted; the request is
            // still sent without it.
            params.put(key, value);
        } catch (JSONException exception) {
            captureException("Failed to insert: " + value + " in key: " + key + "\n", exception);
        }
    }

    private boolean isSuccess(JSONObject response) {
        try {
            // A missing or non-boolean "success" counts as failure, so the caller logs "message"
            // instead.
            return response.getBoolean("success");
        } catch (JSONException exception) {
            captureException("isSuccess(): ", exception);
            return false;
        }
    }

    private void onCreateStatError(VolleyError error) {
        captureException("createStat(): ", error);
    }

    /**
     * Loaded in the constructor and replaced only by a successful create response.
     */
    private String idStat;

    public void cancel() {
        // The server request needs an existing record id, so without one the cancel is silently
        // skipped.
        if (!idStat.isEmpty()) {
            JSONObject params = new JSONObject();
            insert("id_stat", idStat, params);

            String url = getUrlServer("add_cancel");

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    this::onCancelResponse,
                    this::onCancelError);

            AppController.getInstance().addToRequestQueue(jsonRequest, "add_cancel");
        }
    }

    public void click() {
        if (!idStat.isEmpty()) {
            JSONObject params = new JSONObject();
            insert("id_stat", idStat, params);

            String url = getUrlServer("add_click");

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    this::onClickResponse,
                    this::onClickError);

            // Each request is queued under a tag equal to its endpoint name.
            AppController.getInstance().addToRequestQueue(jsonRequest, "add_click");
        }
    }

    /**
     * Insert stat with the screen flag
     */
    public void insertStat() {
        createStat(false);
    }

    /**
     * Insert stat and cancel
     */
    public void insertStatAndCancel() {
        createStat(true);
    }
}
