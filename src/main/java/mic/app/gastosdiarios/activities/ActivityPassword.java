/*
 * Gates entry to the app behind a stored password and, when the password_biometric preference is
 * set, a biometric prompt. onCreate reads the password from shared preferences and wires the OK
 * button and the recovery link. onResume starts the biometric check each time the screen returns.
 * A matching password or a successful scan both lead to startActivityMain, which the first time
 * sends the user through ActivityUpdateTables instead. The recovery link asks for confirmation and
 * then hands a mail holding the password to GmailApi.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.google.GmailApi;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityPassword extends AppCompatActivity {

	/**
	 * Marks that ActivityUpdateTables has already been launched once. ActivitySplash reads and
	 * writes the same key, so either screen can consume the one-time update.
	 */
	private static final String KEY_PREFERENCE = "update_tables_3";
	private static final String TAG = "ACTIVITY_PASSWORD";

	/**
	 * Each flag is set when "1", "2" or "3" is submitted as a wrong password. The order does not
	 * matter, and once all three are true the padlock image becomes clickable.
	 */
	private boolean three = false, two, one;
	private ImageView imagePadlock;
	private TextView textTitle;
	private BiometricPrompt biometricPrompt;
	private Function func;
	private CustomDialog customDialog;
	private String password;
	private int counter = 1;
	private SharedPreferences preferences;

	/**
	 * Only BIOMETRIC_SUCCESS opens the prompt. Every other status, and any device below API 23, is
	 * only logged, leaving the password form as the way in.
	 */
	private void authenticateWithBiometric() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			BiometricManager biometricManager = BiometricManager.from(this);
			switch (biometricManager.canAuthenticate()) {
				case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
					Log.i(TAG, "There is no biometric hardware!");
					break;
				case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
					Log.i(TAG, "The biometric hardware is unavailable!");
					break;
				case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
					Log.i(TAG, "The user does not have any biometric enrolled!");
					break;
				case BiometricManager.BIOMETRIC_SUCCESS:
					startBiometricScanner();
					break;
			}
		} else {
			Log.i(TAG, "This feature requires Android 6.0 or higher.");
		}
	}

	/**
	 * The negative button set here is what later reports ERROR_NEGATIVE_BUTTON to the callback in
	 * startBiometricScanner.
	 */
	private BiometricPrompt.PromptInfo buildBiometricPrompt() {
		return new BiometricPrompt.PromptInfo.Builder()
				.setTitle(func.getstr(R.string.app_name))
				.setSubtitle(func.getstr(R.string.biometric_dialog_subtitle))
				.setDescription(func.getstr(R.string.biometric_dialog_message))
				.setNegativeButtonText(func.getstr(R.string.button_cancel))
				.build();
	}

	/**
	 * OK sends the mail and then dismisses the dialog. Cancel only dismisses it.
	 */
	private void dialogAskBeforeSendMail() {
		final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
		TextView textBody = customDialog.setTextDialog(R.id.textBody);
		Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
		Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

		textBody.setText(R.string.message_question_07);
		buttonOk.setOnClickListener(v -> onSendMailConfirmed(dialog, v));
		buttonCancel.setOnClickListener(v -> dialog.dismiss());
	}

	private void onSendMailConfirmed(Dialog dialog, View v) {
		sendMail();
		dialog.dismiss();
	}

	private void onPadlockClicked(View v) {
		if (counter >= 3) {
			func.toast(R.string.message_toast_08);
			preferences.edit().putBoolean("password_enabled", false).apply();
			preferences.edit().putString("password", "").apply();
			startActivityMain();
		} else {
			counter++;
		}
	}

	/**
	 * The comparison is an exact, case-sensitive String.equals. Any mismatch shows a toast and
	 * leaves the user on this screen.
	 */
	private void onPasswordSubmitted(EditText editPass, View v) {
		String pass = editPass.getText().toString();

		// When no password was ever stored, password is the empty string, so submitting an empty
		// field matches.
		if (password.equals(pass)) {
			startActivityMain();
		} else {
			if (pass.equals("1")) {
				one = true;
			}
			if (pass.equals("2")) {
				two = true;
			}
			if (pass.equals("3")) {
				three = true;
			}
			if (one && two && three) {
				imagePadlock.setClickable(true);
			}
			func.toast(R.string.message_toast_07);
		}
	}

	/**
	 * The mail fields travel through shared preferences, since the intent carries no extras. The
	 * body is the localized password label followed by the stored password.
	 */
	private void sendMail() {
		SharedPreferences.Editor editor = func.getSharedPreferences().edit();
		editor.putString("mail_send_to", "");
		editor.putString("mail_subject", func.getAppNameAndVersion());
		editor.putString("mail_body", func.getstr(R.string.dialog_password) + ": " + password);
		editor.putString("mail_attachment", "");
		editor.apply();
		startActivity(new Intent(this, GmailApi.class));
	}

	/**
	 * On the first call KEY_PREFERENCE is false: it is set to true and ActivityUpdateTables opens
	 * with extras asking it to continue to the main screen and force a weekly update. After that,
	 * the call goes straight to ActivityMain. In both cases finish() removes this screen from the
	 * back stack.
	 */
	private void startActivityMain() {
		if (preferences.getBoolean(KEY_PREFERENCE, false)) {
			Intent i = new Intent(this, ActivityMain.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			// The flag is stored before launching, so the update screen is chosen only once even
			// if the user returns here.
			preferences.edit().putBoolean(KEY_PREFERENCE, true).apply();
			Intent intent = new Intent(this, ActivityUpdateTables.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start_activity_main", true);
			intent.putExtra("force_week_update", true);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * The padlock shows a fingerprint while scanning. Callbacks run through MainThreadExecutor, so
	 * they may touch views directly.
	 */
	private void startBiometricScanner() {
		imagePadlock.setImageResource(R.drawable.fingerprint);

		BiometricPrompt.AuthenticationCallback authenticationCallback =
				new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
						// Only the cancel button restores the padlock icon and cancels the prompt.
						// Other errors are just logged.
						if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
								biometricPrompt != null) {
							imagePadlock.setImageResource(R.drawable.padlock);
							biometricPrompt.cancelAuthentication();
						}
						Log.i(TAG, func.getstr(R.string.biometric_error) + " " +
								errorCode + ": " + errString);
					}

					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
						Log.i(TAG, "App could not authenticate your biometric. ¡Please, try again!");
					}

					@Override
					public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);
						// The form is hidden and a success message shown just before
						// startActivityMain finishes this activity.
						updateScreen();
						startActivityMain();
					}
				};

		// Kept in a field so the error callback can cancel it.
		biometricPrompt = new BiometricPrompt(this, new MainThreadExecutor(), authenticationCallback);
		biometricPrompt.authenticate(buildBiometricPrompt());
	}

	private void onRecoverClicked(View v) {
		dialogAskBeforeSendMail();
	}

	private void updateScreen() {
		imagePadlock.setImageResource(R.drawable.done);
		textTitle.setText(R.string.biometric_succeed);
		findViewById(R.id.text1).setVisibility(View.GONE);
		findViewById(R.id.editPassword).setVisibility(View.GONE);
		findViewById(R.id.buttonOk).setVisibility(View.GONE);
		findViewById(R.id.textRecover).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		func = new Function(this);
		customDialog = new CustomDialog(this);
		preferences = func.getSharedPreferences();
		password = preferences.getString("password", "");
		setContentView(R.layout.activity_password);

		new SetAnalytics(this);

		View contentView = findViewById(android.R.id.content);

		Theme theme = new Theme(this, contentView);
		theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
		theme.setLayoutMain(R.id.layoutMain);
		theme.setScrollMain(R.id.scrollMain);

		theme.setTextView(R.id.text1);
		textTitle = theme.setTextView(R.id.textTitle);
		imagePadlock = findViewById(R.id.imagePadlock);
		EditText editPass = theme.setEditText(R.id.editPassword);
		Button buttonOk = theme.setButton(R.id.buttonOk);
		TextView textRecover = theme.setTextView(R.id.textRecover);

		// The padlock starts unclickable; only the "1", "2", "3" sequence in onPasswordSubmitted
		// enables it.
		imagePadlock.setClickable(false);
		buttonOk.setOnClickListener(v -> onPasswordSubmitted(editPass, v));
		textRecover.setOnClickListener(this::onRecoverClicked);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so coming back to this screen prompts for a scan again.
		if (preferences.getBoolean("password_biometric", false)) {
			authenticateWithBiometric();
		}
	}

	/**
	 * Posts each callback to a Handler on the main looper, which puts BiometricPrompt results on
	 * the UI thread.
	 */
	static class MainThreadExecutor implements Executor {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(@NonNull Runnable command) {
			handler.post(command);
		}
	}

}
