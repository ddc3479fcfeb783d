/*
 * Hosts a screen titled with title_contact whose content is a FragmentDevelopment placed in
 * frameContainer. onCreate themes only the toolbar, not a main layout, and points the navigation
 * arrow at onBackPressed. Leaving through the arrow or the hardware back key plays the right-slide
 * transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentDevelopment;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityDevelopment extends AppCompatActivity {


    // Click listener
    private void onNavigationClick(View view) {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_development);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        // The toolbar returned by Theme must be installed with setSupportActionBar before
        // getSupportActionBar below can return it.
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_contact);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener( view -> onNavigationClick(view) );
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss lets the fragment swap go through even if the activity's state
        // was already saved.
        fm.beginTransaction()
                .replace(R.id.frameContainer, new FragmentDevelopment())
                .commitAllowingStateLoss();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }
        // Every key returns false; back has already been passed to onBackPressed, and
        // super.onKeyDown is not called.
        return false;
    }

}
