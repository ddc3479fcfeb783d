/*
 * Shows the pro license screen: Theme styles the main layout and a new FragmentProLicense fills
 * frameContainer. The back key and onBackPressed both leave with the right-slide transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentProLicense;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityProLicense extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applied after super has finished the activity, so it replaces the default exit
		// animation.
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_license);

		View contentView = findViewById(android.R.id.content);

		Theme theme = new Theme(this, contentView);
		theme.setLayoutMain(R.id.layoutMain);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameContainer, new FragmentProLicense())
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
