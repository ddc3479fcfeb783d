/*
 * Hosts the currency-format screen: onCreate themes the layout and toolbar, sends the toolbar
 * arrow to onBackPressed and the add button to onAddClick, then puts a new FragmentCurrencyFormat
 * into frameContainer. The add button only forwards to the OnAddCurrencyListener that something
 * registers through setAddListener. onAddClick calls it without a null check, so the listener has
 * to be set before the button is tapped. The toolbar arrow and the hardware back key both end in
 * onBackPressed, which plays the right-slide transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentCurrencyFormat;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityCurrencyFormat extends AppCompatActivity {

    /**
     * Holds whatever setAddListener last stored; it stays null until then.
     */
    public OnAddCurrencyListener listener;


    //implementation interface
    public interface OnAddCurrencyListener {
        void add();
    }


    public void setAddListener(OnAddCurrencyListener listener) {
        this.listener = listener;
    }


    // Click listener
    private void onNavigationClick(View view) {
        onBackPressed();
    }


    // Click listener
    private void onAddClick(View view) {
        listener.add();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the right-in/right-out pair replaces the default exit
        // animation of the finishing activity.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_format);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.dialog_currency_format);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener( view -> onNavigationClick(view) );
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ImageButton actionAdd = theme.setActionButton(R.id.actionButtonAdd);
        actionAdd.setOnClickListener( view -> onAddClick(view) );

        // replace swaps out any fragment already in frameContainer, including one restored after
        // recreation. commitAllowingStateLoss lets the commit go through even if state has already
        // been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameContainer, new FragmentCurrencyFormat())
                .commitAllowingStateLoss();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onBackPressed();
        }
        // Back is handled by calling onBackPressed directly; every key, back included, returns
        // false and super.onKeyDown is never called.
        return false;
    }

}
