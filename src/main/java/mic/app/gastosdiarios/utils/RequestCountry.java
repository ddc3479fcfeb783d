/*
 * Fetches the device's approximate city and country from an IP geolocation service on a background
 * thread and saves them in the store_values preferences. The constructor picks the endpoint and
 * the JSON key names by Android version: Android 9 (P) and later use an HTTPS service whose keys
 * are country_name and country_code, and older versions use the ip-api JSON endpoint over plain
 * HTTP. doInBackground downloads the body with readStream, hands it to saveCountry, and records
 * the outcome in message, which onPostExecute only logs.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ------------------------------------  REQUEST COUNTRY ------------------------------------------------
 * Class used to obtain info about user location, (this is based on IP, not GPS)
 */
@SuppressLint("StaticFieldLeak")
public class RequestCountry extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "REQUEST_COUNTRY";

    private final Context context;
    /**
     * Outcome text for the log: starts as "ok", then becomes the response body after HTTP 200, or
     * a description of the response code or exception.
     */
    private String message = "ok";
    /**
     * Defaults used below Android 9; the constructor replaces all of these fields together so the
     * URL and the key names always match one service.
     */
    private String strURL = "http://ip-api.com/json";
    private String key_city = "city";
    private String key_country = "country";
    private String key_code = "countryCode";

    public RequestCountry(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            strURL = "https://freegeoip.app/json/";
            key_city = "city";
            key_country = "country_name";
            key_code = "country_code";
        }
    }

    /**
     * Reads the body line by line, appending '\n' after each line, so the result always ends with
     * a newline unless it is empty. On a read error it returns whatever was read so far, and the
     * stream is closed in every case.
     */
    private String readStream(InputStream is) {
        Log.i(TAG, "Reading answer from the server");
        Log.i(TAG, is.toString());
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "readStream(): " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "readStream(): " + e.getMessage());
            }
        }
        return sb.toString();
    }

    private void saveCountry(String response) {
        // All three keys are read before anything is stored, so if any key is missing getString
        // throws and none of the three values is saved.
        if (response == null) return;
        try {
            JSONObject json = new JSONObject(response);

            String city = json.getString(key_city);
            String country = json.getString(key_country);
            String code = json.getString(key_code);

            Log.i(TAG, "city: " + city + ", country: " + country + ", code: " + code);

            // Each value is written through its own editor and apply call, so each one is
            // committed independently.
            SharedPreferences preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
            preferences.edit().putString("user_city", city).apply();
            preferences.edit().putString("user_country", country).apply();
            preferences.edit().putString("user_country_code", code).apply();

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        InputStream inputStream;
        HttpURLConnection urlConnection = null;
        URL url;
        int responseCode;
        // Stays null for every outcome except HTTP 200; onPostExecute does not look at it.
        Boolean result = null;

        // MalformedURLException and ProtocolException are subclasses of IOException, so they must
        // be caught before it. The final Exception catch covers anything else, such as the cast to
        // HttpURLConnection failing.
        try {
            // A url_country preference overrides the version-dependent default endpoint.
            url = new URL(context.getSharedPreferences("store_values", Context.MODE_PRIVATE).getString("url_country", strURL));
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits up to 15 seconds to connect and 10 seconds between reads; a timeout surfaces
            // as an IOException.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                String response = readStream(inputStream);
                Log.i(TAG, response);
                saveCountry(response);

                // result becomes true for any HTTP 200 reply, even when saveCountry could not
                // parse it, because parse errors are handled inside saveCountry.
                message = response;
                result = true;
            } else {
                message = "responseCode: " + responseCode;
            }
        } catch (MalformedURLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            message = "MalformedURLException: " + e.getMessage();
        } catch (ProtocolException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            message = "ProtocolException: " + e.getMessage();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            message = "IOException: " + e.getMessage();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            message = "Exception: " + e.getMessage();
        } finally {
            // Runs on every path, including after an exception, so the connection is always
            // released.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only logs the outcome; nothing is shown to the user.
        Log.i(TAG, message);
        Log.i(TAG, "Request finished!");
    }

}
