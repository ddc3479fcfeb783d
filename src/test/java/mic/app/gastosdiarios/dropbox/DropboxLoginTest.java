/*
 * Checks that a Dropbox request made while not linked opens ActivityDropboxLogin. The requested
 * action and file name are left in shared preferences, where the login flow can read them back.
 * Building the Dropbox object is enough to start the activity, which Robolectric's shadow records.
 */
package mic.app.gastosdiarios.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxLoginTest {

    @Test
    public void notLinkedOpensTheLoginScreenAndKeepsTheRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = activity.getDatabasePath("database");

        // Only the constructor is called; starting the login screen and storing the request both
        // happen inside it.
        new Dropbox(activity, Dropbox.UPLOAD_BACKUP, file, "database.sqlite");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDropboxLogin.class.getName(), started.getComponent().getClassName());
        SharedPreferences preferences = new Function(activity).getSharedPreferences();
        assertEquals(Dropbox.UPLOAD_BACKUP, preferences.getInt("dropbox_action", 0));
        assertEquals("database.sqlite", preferences.getString("file_name", ""));
    }
}
