/*
 * Displays photos passed in by the caller. onCreate reads the "photos" extra, turns it into a list
 * through Function.stringToList and gives it to AdapterPhotos for the ListView. The close action
 * button and the back key both leave through onBackPressed, with a fade-in and bottom-slide
 * transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterPhotos;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityShowPhotos extends AppCompatActivity {

	private void onCloseClicked(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos);

		View contentView = findViewById(android.R.id.content);

		Theme theme = new Theme(this, contentView);
		theme.setLayoutMain(R.id.layoutMain);

		Toolbar toolbar = theme.setToolbar(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		// Title, home and up are all turned off, so the toolbar shows none of the default action
		// bar items.
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		Function func = new Function(this);
		Bundle extraBundle = getIntent().getExtras();
		// requireNonNull throws NullPointerException if the activity is started with no extras, so
		// callers must always supply "photos".
		List<String> photos = func.stringToList(Objects.requireNonNull(extraBundle).getString("photos"));

		// The close button goes through onBackPressed so it shares the back key's exit animation.
		View actionButtonClose = theme.setActionButton(R.id.actionButtonClose);
		actionButtonClose.setOnClickListener(this::onCloseClicked);

		ListView listView = findViewById(R.id.listPhotos);
		listView.setAdapter(new AdapterPhotos(this, photos));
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
