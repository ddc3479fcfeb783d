/*
 * Inflates the fixed intro layout and returns it; it has no fields, listeners or state of its own.
 */
package mic.app.gastosdiarios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;

/**
 * Second welcome page: what the app does. It has no controls; the pager moves on.
 */
public class FragmentIntro02 extends Fragment {

    /*
    Método onCreateView
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_intro_02, container, false);
    }
}
