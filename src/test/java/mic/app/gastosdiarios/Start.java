/*
 * Drives the app through its screens without a device and turns the outcome into an exit code.
 * main first checks that the launcher activity's class is compiled, then runs the nested Run test
 * through JUnitCore and exits with 0 only if the test passed. Run points the app's stored server
 * URLs at a local HTTP server before any activity is built. It then loops over intents: it builds
 * the named activity, idles the main looper, saves a screenshot and takes the next started
 * activity as the next intent, spending queued taps only while a screen starts nothing.
 * launcherActivity is used by both main and Run, so the manifest is read twice.
 */
package mic.app.gastosdiarios;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.DropboxHosts;
import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does, with Robolectric as the Android host: it finds the launcher
 * activity in the manifest, creates it, follows each activity that it starts as Android would, and
 * writes a PNG screenshot of each screen it reaches (target/screens). The optional system property
 * start.taps names, comma-separated, the view ids that a user taps, one per screen that starts nothing.
 */
public class Start {

    /**
     * Prints each failure's stack trace and exits with 1 when the launcher class is missing or the
     * test fails, so a caller can check the status.
     */
    public static void main(String[] args) throws Exception {
        String launcher = launcherActivity();
        try {
            // Loading the class before starting Robolectric turns a missing class into one clear
            // message instead of a failed test run.
            Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity " + launcher + " is not in the build yet.");
            System.exit(1);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Finds the launcher activity with a regular expression rather than an XML parser. An activity
     * is matched only when android:name is its first attribute and it has a closing tag. Its body
     * counts as a launcher when it contains the LAUNCHER category text.
     */
    static String launcherActivity() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("<activity\\s+android:name=\"([^\"]+)\"((?:(?!</activity>).)*)</activity>", Pattern.DOTALL).matcher(manifest);
        while (m.find()) {
            if (m.group(2).contains("android.intent.category.LAUNCHER")) {
                // A relative name gets the package prepended, so ".Main" becomes
                // "mic.app.gastosdiarios.Main"; a full class name is returned unchanged.
                return m.group(1).startsWith(".") ? "mic.app.gastosdiarios" + m.group(1) : m.group(1);
            }
        }
        throw new IllegalStateException("No launcher activity in the manifest");
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The app's servers, Google's REST calls and Dropbox's hosts go to the stand-in server (stubs/server).
            int port = StandInServer.start(0, new File("target/stand-in-server")).getPort();
            DropboxHosts.routeTo(port);
            String url = "http://127.0.0.1:" + port;
            // These preferences are written before the first activity is built, so the app reads
            // the local URLs in place of its defaults.
            app.getSharedPreferences("store_values", 0).edit()
                    .putString("url_server_api", url + "/api-db/dbAPI.php?apicall=")
                    .putString("url_server_stats", url + "/api-stats/dbFunctions.php?call=")
                    .putString("url_country", url + "/json/").putString("url_exchange", url + "/query")
                    .putString("url_drive", url).putString("url_gmail", url).apply();
            // An unset property splits into one empty string, which is skipped, and "a, b,,c"
            // gives the queue a, b, c.
            Deque<String> taps = new ArrayDeque<>();
            for (String tap : System.getProperty("start.taps", "").split(",")) {
                if (!tap.trim().isEmpty()) taps.add(tap.trim());
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, launcherActivity());
            ActivityController<? extends Activity> previous = null;
            // At most 20 screens are visited, so activities that start each other in a cycle still
            // let the run end.
            for (int n = 1; intent != null && n <= 20; n++) {
                // An intent with no component names no class of this app, for example one handled
                // by another app, so following it stops here.
                if (intent.getComponent() == null) {
                    System.out.println("leaves the app: " + intent);
                    break;
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The screen being left is paused and stopped, not destroyed, before the next one
                // is created, in the lifecycle order Android uses.
                if (previous != null) previous.pause().stop();
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                idle();
                Activity activity = controller.get();
                // The 3rd screen, of type MainActivity, is saved as "03-MainActivity.png".
                File file = new File(dir, String.format("%02d-%s.png", n, type.getSimpleName()));
                screenshot(activity, file);
                System.out.println(type.getSimpleName() + " " + file.getPath());
                // getNextStartedActivity hands each started intent over once and returns null when
                // nothing was started.
                intent = shadowOf(app).getNextStartedActivity();
                // Taps are spent only on a screen that starts nothing. Each tap that starts
                // nothing adds a screenshot such as "03-MainActivity-2.png". When the queue runs
                // out with no intent, the outer loop ends.
                for (int t = 1; intent == null && !taps.isEmpty(); t++) {
                    tap(activity, taps.poll());
                    idle();
                    intent = shadowOf(app).getNextStartedActivity();
                    if (intent == null) {
                        file = new File(dir, String.format("%02d-%s-%d.png", n, type.getSimpleName(), t));
                        screenshot(activity, file);
                        System.out.println(type.getSimpleName() + " " + file.getPath());
                    }
                }
                previous = controller;
            }
        }

        /**
         * Advances looper time by 30 × 200 ms = 6 s. The 10 ms of real sleep per round gives other
         * threads, such as the server's, time to post their results to the main looper.
         */
        private static void idle() {
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * An id name is resolved in the activity's package. A showing dialog is searched first, so
         * a tap reaches a dialog's button before a view with the same id behind it.
         */
        private static void tap(Activity activity, String idName) {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view == null) view = activity.findViewById(id);
            // An unknown name or a view that isn't on screen stops the run here rather than
            // skipping the tap.
            if (view == null) throw new IllegalStateException("No view " + idName + " on " + activity);
            System.out.println("tap " + idName);
            view.performClick();
        }

        private static void screenshot(Activity activity, File file) throws Exception {
            View root = activity.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a width or height of 0, so a window that has not been
            // laid out still yields a 1×1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog owned by this activity is drawn. It goes over a half-dark
            // layer (alpha 128 of 255) and is centred: on a 1080-wide window an 800-wide dialog is
            // moved 140 px to the right.
            if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                View top = dialog.getWindow().getDecorView();
                canvas.drawARGB(128, 0, 0, 0);
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
