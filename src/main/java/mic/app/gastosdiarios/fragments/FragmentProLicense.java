/*
 * Shows the PRO licence page. When the view is created, it styles the texts and the button through
 * Theme and asks Function whether PRO is active. If it is, the page says the licence is active and
 * hides the button; otherwise it explains how to get PRO and wires the button to the store page.
 * Function and Theme are built from the Context saved in onAttach, which the fragment lifecycle
 * calls before onCreateView.
 */
package mic.app.gastosdiarios.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * What the PRO licence gives and how to get it: PRO comes from the separate licence app, which
 * the button opens in Google Play. ActivityMain detects it when the user comes back.
 */
public class FragmentProLicense extends Fragment {

    private Context context;
    private Function func;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pro_license, container, false);
        // func is kept in a field because the click handler reads the licence package name from it
        // later, after onCreateView has returned.
        func = new Function(context);

        Theme theme = new Theme(context, view);
        theme.setTextView(R.id.textTitle);
        theme.setTextView(R.id.textBenefits);
        TextView textState = theme.setTextView(R.id.textState);
        Button buttonGetLicense = theme.setButton(R.id.buttonGetLicense);

        if (func.isPRO()) {
            textState.setText(R.string.pro_license_active);
            buttonGetLicense.setVisibility(View.GONE);
        } else {
            textState.setText(R.string.pro_license_how);
            // The listener is set only in the non-PRO branch; in the PRO branch the button is
            // hidden and never wired.
            buttonGetLicense.setOnClickListener(v -> openLicenseStorePage());
        }
        return view;
    }

    private void openLicenseStorePage() {
        try {
            // The market scheme is tried first; if no activity can handle it, the same package
            // path is opened as a web address instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + func.getPackageLicense())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + func.getPackageLicense())));
        }
    }
}
