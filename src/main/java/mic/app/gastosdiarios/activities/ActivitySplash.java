/*
 * Decides where the app starts. onCreate first checks that a bundled drawable loads and opens
 * ActivityAppCorrupted if it does not. Otherwise it applies AppTheme, styles the splash layout and
 * after 500 ms routes to one of three screens: the password screen when password_enabled is set,
 * the welcome screen on first open, or the main screen. The main route goes through
 * ActivityUpdateTables the first time. Every route finishes the splash so it leaves the back
 * stack.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class ActivitySplash extends AppCompatActivity {

	/**
	 * Same key as in ActivityPassword; it becomes true once the one-time table update has been
	 * launched or skipped.
	 */
	private static final String KEY_PREFERENCE = "update_tables_3";
	private SharedPreferences preferences;

	/**
	 * A missing resource makes getDrawable throw NotFoundException, which is recorded to
	 * Crashlytics and reported as false.
	 */
	@SuppressLint("UseCompatLoadingForDrawables")
	private boolean canAccessToResources() {
		try {
			ContextCompat.getDrawable(this, R.drawable.pixel);
			return true;
		} catch (Resources.NotFoundException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
	}

	private void proceedAfterSplash(boolean passwordEnabled) {
		// The password check takes priority over the first-open check.
		if (passwordEnabled) {
			// Show screen password/fingerprint
			startActivityPassword();
		} else if (preferences.getBoolean("first_open", true)) {
			startActivityWelcome();
			// Set on first open so a later startActivityMain skips the update screen on a fresh
			// install.
			preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();
		} else {
			startActivityMain();
		}
	}

	private void startActivityAppCorrupted() {
		Intent i = new Intent(this, ActivityAppCorrupted.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void startActivityMain() {
		if (preferences.getBoolean(KEY_PREFERENCE, false)) {
			Intent i = new Intent(this, ActivityMain.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();
			Intent intent = new Intent(this, ActivityUpdateTables.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start_activity_main", true);
			intent.putExtra("force_week_update", true);
			startActivity(intent);
		}
		finish();
	}

	private void startActivityPassword() {
		Intent i = new Intent(this, ActivityPassword.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	private void startActivityWelcome() {
		Intent intent = new Intent(this, ActivityWelcome.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String encoded = "6qeB4Ly84Ly64L2T4ZeY4Za94pisJOqsuOKCpuKCo+qsuOKxoOKCruKCueqdiuKplOKCs+KCrick4pis4Za+4Zeb4L2O4Ly74Ly96qeC";
		// Base64.decode with flag 0 uses the default alphabet. The decoded text is shown as a long
		// toast on every launch, before the resource check.
		Toast.makeText(this, new String(Base64.decode(encoded, 0)), Toast.LENGTH_LONG).show();

		// super.onCreate is called in both branches, as Android requires. In the normal branch
		// setTheme comes first so the theme applies to the window.
		if (!canAccessToResources()) {
			super.onCreate(savedInstanceState);
			startActivityAppCorrupted();
		} else {
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_splash);
			Function func = new Function(this);
			preferences = func.getSharedPreferences();

			// Read once here, so the delayed callback uses the value from launch time.
			boolean passwordEnabled = preferences.getBoolean("password_enabled", false);

			View contentView = findViewById(android.R.id.content);

			Theme theme = new Theme(this, contentView);
			theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
			theme.setTextView(R.id.text01);
			theme.setTextView(R.id.text02);
			theme.setTextView(R.id.text03);

			TextView textAppName = findViewById(R.id.textAppName);
			textAppName.setTextColor(theme.getAccentColor());

			// Handler() with no arguments binds to the current thread's looper, here the main
			// thread, so the routing runs on the UI thread after 500 ms.
			new Handler().postDelayed(() -> proceedAfterSplash(passwordEnabled), 500);
		}
	}

}
