/*
 * Gives the app one shared Volley request queue for server calls: onCreate stores the running
 * application in a static field, and addToRequestQueue creates the queue on first use, tags each
 * request and queues it.
 */
package mic.app.gastosdiarios;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the Volley request queue of the server calls.
 */
public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static AppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The queue is built lazily from the application context, so it outlives any single
        // activity.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        request.setTag(tag);
        requestQueue.add(request);
    }
}
