/*
 * Runs the final intro page: a looping animated start button that, when tapped, ends the intro and
 * opens the main screen. A tap shows a spinning wait image, saves the flags that mark the intro
 * done and request the add-expense tour, then after one second sets a notification alarm and
 * launches ActivityMain. The button's animation plays only while the page is resumed.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.utils.AlarmNotification;

public class FragmentIntro03 extends Fragment {

    private static final String TAG = "FRAGMENT_INTRO";
    /**
     * Rotation played on the wait image after a tap.
     */
    private Animation animationWait;
    /**
     * Button drawable that onResume starts and onPause stops, so it runs only while the page is
     * visible.
     */
    private AnimationDrawable animationPush;
    private Context context;
    private Activity activity;

    /*
    Metodo onAttach()
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = getActivity();
        this.context = context;
    }

    /*
    Método onCreateView
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_03, container, false);

        //Cargar las animaciones
        animationPush = (AnimationDrawable) ContextCompat.getDrawable(context,
                R.drawable.animation_start_button);
        animationWait = AnimationUtils.loadAnimation(context, R.anim.rotate);

        //Configurar el boton
        final ImageView imageButton = view.findViewById(R.id.imageButton);
        imageButton.setImageDrawable(animationPush);
        imageButton.setOnClickListener(v -> onStartButtonClick(imageButton, v));

        return view;
    }

    /*
    Método onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        animationPush.stop();
    }

    /*
    Método onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        animationPush.start();
    }

    private void onStartButtonClick(ImageView imageButton, View view) {
        // One tap starts the main screen; later taps during the delay do nothing.
        imageButton.setEnabled(false);
        // The static wait image and rotation replace the looping button while the delay runs.
        imageButton.setImageResource(R.drawable.wait_button);
        imageButton.startAnimation(animationWait);
        // Flags are saved before the delay, so they are stored even if the launch later fails.
        savePreferences();
        new Handler().postDelayed(this::finishIntroAndOpenMain, 1000);
    }

    /*
    Metodo savePreferences
     */
    private void savePreferences() {
        SharedPreferences preferencesDef = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        preferencesDef.edit().putBoolean("first_open", false).apply();
        // Raises the flag that the home screen's add-expense tour checks under this same key.
        preferencesDef.edit().putBoolean("tour_add_expense", true).apply();
    }

    /*
    Metodo finishIntroAndOpenMain
    Finaliza el activity y abre el ActivityMain
     */
    private void finishIntroAndOpenMain() {
        /*
        Establecer la alarma de notificación
         */
        new AlarmNotification(context, false).set(20, 30);
        try {
            startActivityMain();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);   // Registrar exception
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /*
    Metodo startActivityMain
     */
    private void startActivityMain() {
        Intent intent = new Intent(this.activity, ActivityMain.class);
        // If ActivityMain is already in the task, the activities above it are cleared; finishing
        // the host activity then removes the intro.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

}
