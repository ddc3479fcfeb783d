/*
 * Asks a currency exchange endpoint for the live rate between two currency codes on a background
 * thread and applies it on the UI thread. Callers configure it before execute: setEditText fills a
 * target amount field from a source field, setAccount writes the rate into an account row, and
 * setImageLoading optionally shows an animated image until the reply arrives. At least one of the
 * first two setters must run, because they supply the Function helper that doInBackground needs.
 * getCurrencyExchange parses the reply, caches the rate in preferences and returns it as a double,
 * and onPostExecute uses both that number and the raw rate string.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import mic.app.gastosdiarios.files.Database;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ------------------------------------  REQUEST EXCHANGE --------------------------------------------
 * Class used to obtain the actual exchange rate between two currencies
 */
@SuppressLint("StaticFieldLeak")
public class RequestExchange extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "REQUEST_EXCHANGE";
    /**
     * Both currency codes are inserted into the query string exactly as given.
     */
    private final String fromCurrency;
    private final String toCurrency;

    private EditText editSourceAmount;
    private EditText editTargetAmount;
    private ImageView imageLoading;
    /**
     * Set by setEditText or setAccount; both background and UI-thread steps read it.
     */
    private Function func;
    private String message = "ok";
    private String account;
    /**
     * Rate as a number; 0 means no usable rate was parsed.
     */
    private double currencyExchange;
    /**
     * Rate as the raw text from the reply; onPostExecute writes this string, not the double, into
     * the account row.
     */
    private String rate;
    private Database database;

    public RequestExchange(String from, String to) {
        this.fromCurrency = from;
        this.toCurrency = to;
        Log.i(TAG, "RequestExchange()");
    }

    /**
     * Returns 0 for a null reply or any parse error. Otherwise it reads the "5. Exchange Rate"
     * field inside the "Realtime Currency Exchange Rate" object, keeps the text in rate, caches
     * it, and returns func.strToDouble of that text.
     */
    private double getCurrencyExchange(String response) {

        if (response == null) return 0;

        try {
            JSONObject result = new JSONObject(response).getJSONObject("Realtime Currency Exchange Rate");

            Log.i(TAG, "rate: " + result.get("5. Exchange Rate"));
            rate = result.getString("5. Exchange Rate");

            // Store result into shared preferences ---------------------------------
            SharedPreferences prefs = func.getSharedPreferences();
            // Caches the pair as the two codes joined together, for example "USD" and "EUR" give
            // "USDEUR", next to the rate text.
            prefs.edit().putString("yahoo_currencies", fromCurrency + toCurrency).apply();
            prefs.edit().putString("yahoo_rate", rate).apply();

            return func.strToDouble(rate);

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }

        return 0;
    }

    /**
     * Reads the body line by line with '\n' after each line. It returns the partial text on a read
     * error and always closes the stream.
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

    @Override
    protected Boolean doInBackground(String... params) {
        InputStream inputStream;
        HttpURLConnection urlConnection = null;
        URL url;
        int responseCode;

        try {
            // The base address can be overridden by the url_exchange preference. For USD to EUR
            // the query becomes ?function=CURRENCY_EXCHANGE_RATE&from_currency=USD&to_currency=EUR
            // plus the apikey parameter.
            String strURL = func.getSharedPreferences().getString("url_exchange", "https://www.alphavantage.co/query") + "?function=CURRENCY_EXCHANGE_RATE&from_currency=" + fromCurrency + "&to_currency=" + toCurrency + "&apikey=YOUR_API_KEY";
            url = new URL(strURL);
            Log.i(TAG, strURL);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                String response = readStream(inputStream);
                currencyExchange = getCurrencyExchange(response);

                message = response;
                // A reply without a usable rate (an error or quota note) is no success.
                return currencyExchange > 0;
            }
            // A response code other than 200 gives false without changing message.
            return false;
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
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Reached only after one of the exceptions above, with message holding its description.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // A cancelled task leaves the fields, the animation and the database untouched.
        if (isCancelled()) return;

        // The loading animation is stopped for both success and failure.
        if (imageLoading != null) imageLoading.clearAnimation();
        if (result) {
            Log.i(TAG, message);
            if (editSourceAmount != null && editTargetAmount != null) {
                // Converts the amount typed in the source field; for example, 100 with a rate of
                // 0.915 gives 91.5, which func.roundDouble formats for the target field.
                double money = func.strToDouble(editSourceAmount.getText().toString());
                money = money * currencyExchange;
                editTargetAmount.setText(func.roundDouble(money));
            }
            if (database != null && account != null) {
                Log.i(TAG, "Updating rate from: " + account + " = " + rate);
                // A missing or empty rate text is stored as "1.0".
                if (rate == null) {
                    rate = "1.0";
                } else if (rate.isEmpty()) {
                    rate = "1.0";
                }
                // sqlEscapeString turns the account name into a quoted SQL literal, so quotes
                // inside the name cannot break the WHERE clause.
                database.update("table_accounts", "rate", rate, "account=" + DatabaseUtils.sqlEscapeString(account));
            }
        } else {
            Log.e(TAG, message);
        }
    }

    /**
     * Enables the amount conversion in onPostExecute, which needs both fields to be non-null.
     */
    public void setEditText(EditText source, EditText target, Function function) {
        this.editSourceAmount = source;
        this.editTargetAmount = target;
        func = function;
    }

    /**
     * Enables writing the rate into the account row; both the database and the account name must
     * be non-null for that update to happen.
     */
    public void setAccount(Database db, String acc, Function function) {
        database = db;
        account = acc;
        func = function;
    }

    /**
     * Starts the animation immediately, so it runs on the caller's thread and needs a non-null
     * view; onPostExecute clears it.
     */
    public void setImageLoading(ImageView imageView, Animation animation) {
        imageLoading = imageView;
        imageLoading.startAnimation(animation);
    }

}
