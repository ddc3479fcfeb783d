/*
 * Hosts the database screen: onCreate themes the main layout and toolbar, sets the title_database
 * title, and loads a new FragmentDatabase into frameContainer. The toolbar arrow and the hardware
 * back key both go through onBackPressed, which finishes with the right-slide transition.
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
import mic.app.gastosdiarios.fragments.FragmentDatabase;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityDatabase extends AppCompatActivity {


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
        setContentView(R.layout.activity_database);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_database);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener( view -> onNavigationClick(view) );
        ActionBar actionBar = getSupportActionBar();
        // The action bar only exists after setSupportActionBar, so the null check covers the case
        // where none was installed.
        if (actionBar!=null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        FragmentManager fm = getSupportFragmentManager();
        // replace discards any fragment restored into frameContainer, so each onCreate shows a new
        // FragmentDatabase.
        fm.beginTransaction()
                .replace(R.id.frameContainer, new FragmentDatabase())
                .commitAllowingStateLoss();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }
        // Returns false for every key after routing back to onBackPressed, without calling
        // super.onKeyDown.
        return false;
    }

}
