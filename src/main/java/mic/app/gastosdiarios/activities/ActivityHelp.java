/*
 * Hosts the help screen: onCreate inflates the layout, styles the toolbar through Theme and places
 * a new FragmentHelp into frameContainer. The toolbar's navigation icon and the system back key
 * both end in onBackPressed, so every exit plays the same right-slide transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentHelp;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityHelp extends AppCompatActivity {

	private void onNavigationClicked(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the superclass has finished the activity, so this slide replaces the default
		// exit animation.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		View contentView = findViewById(android.R.id.content);

		Theme theme = new Theme(this, contentView);
		Toolbar toolbar = theme.setToolbar(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setTitle(R.string.title_help);
		toolbar.setNavigationIcon(theme.getNavigationDrawable());
		// The navigation icon goes through onBackPressed so it gets the same exit animation as the
		// back key.
		toolbar.setNavigationOnClickListener(this::onNavigationClicked);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// commitAllowingStateLoss does not throw if the activity state has already been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameContainer, new FragmentHelp())
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				break;
		}
		return false;
	}

}
