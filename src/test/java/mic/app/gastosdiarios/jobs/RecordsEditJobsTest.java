/*
 * Drives the add-expense form, the edit screen and the movement list's row menu through
 * Robolectric, and checks what each of them leaves in table_movements. Each test writes its own
 * records through record, which stamps today's date and a fixed time, so row can compare a whole
 * record as one pipe-joined string. The photo tests register a device camera and the Gallery
 * content provider below. They then read back the picture column and the copied files in the
 * pictures folder. Row-menu tests go through fromRowMenu and rowMenu. These open the movement list
 * from the drawer, find the record's row by its id and choose a menu entry by its string resource.
 */
package mic.app.gastosdiarios.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityProLicense;
import mic.app.gastosdiarios.activities.ActivityShowPhotos;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Function;

import static mic.app.gastosdiarios.jobs.UserSteps.seedCashAndBank;
import static mic.app.gastosdiarios.jobs.UserSteps.watchVideo;
import static mic.app.gastosdiarios.jobs.RecordsJobsTest.idle;
import static mic.app.gastosdiarios.jobs.RecordsJobsTest.pick;
import static mic.app.gastosdiarios.jobs.RecordsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 13: photos on a record, and editing or copying a record from the row menu of the movement list. */
@RunWith(RobolectricTestRunner.class)
public class RecordsEditJobsTest {

    private Application app;
    private Database database;
    private Function func;
    /**
     * The cash account's name comes from resources, so the account strings in the tests follow the
     * app's own text.
     */
    private String cash;
    /**
     * Folder holding record photos; the names stored in the picture column are resolved against
     * it.
     */
    private File pictures;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        database = new Database(app);
        func = new Function(app);
        cash = app.getString(R.string.cash);
        seedCashAndBank(database, cash);
        // A device has its DCIM folder
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        pictures = new FileManager(app).getFolderPictures();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // decodes the photo files
    public void photosTakenAndPickedAfterTheVideoAreStoredWithTheRecord() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // The camera feature plus an activity that resolves ACTION_IMAGE_CAPTURE let the app start
        // the capture; without them the camera button shows message_information_15, as in
        // photoGatesOnTheEditScreen.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Permissions are granted up front, so no permission request comes between the tap and the
        // capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Each gallery file holds its own name as content, so a copy in the pictures folder can be
        // traced back to its original.
        File beach = galleryFile("beach.jpg");
        File dog = galleryFile("dog.jpg");

        // pager_index makes ActivityAddRecords open on the expense page; the loop below takes that
        // fragment's view as the form.
        func.getSharedPreferences().edit().putInt("pager_index", ActivityAddRecords.FRAGMENT_ADD_EXPENSE).apply();
        AppCompatActivity activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        idle();
        View form = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentAddExpense) form = f.getView();
        }
        ShadowActivity shadow = shadowOf(activity);

        // Camera: a free user watches the video, then the camera writes the file that the app named
        watchVideo(form.findViewById(R.id.imageCamera)::performClick, true);
        // The capture is started for a result, so the test acts as the camera: it writes through
        // the resolver to the output URI, then returns RESULT_OK.
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a content URI that it may write, not the file's path
        assertEquals("content", output.getScheme());
        assertTrue((capture.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write("camera".getBytes("UTF-8"));
        }
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The record stores the photo under the URI's last segment, its file name in the pictures
        // folder.
        String cameraName = output.getLastPathSegment();
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutPhotos).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.imagePhoto01).getVisibility());

        // Gallery: two picks; the time stamp names the copy, a second on
        Thread.sleep(1100);
        for (File file : new File[]{beach, dog}) {
            // Both picks are accepted, so the photo slots fill in order: camera, beach, dog.
            pickFromGallery(form, shadow, "content://gallery/" + file.getName());
        }
        assertEquals(View.VISIBLE, form.findViewById(R.id.imagePhoto03).getVisibility());

        // View the third: rotate it, then delete it
        form.findViewById(R.id.imagePhoto03).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertEquals("dog.jpg", text(viewer.findViewById(R.id.textFileName)));
        viewer.findViewById(R.id.imageRotate).performClick();
        // The rotation is read from the image view's field by reflection; one tap turns the photo
        // by 90 degrees.
        assertEquals(90f, (float) ReflectionHelpers.getField(viewer.findViewById(R.id.imagePhoto), "rotation"), 0);
        // Delete closes the viewer and drops the third photo, while the second slot stays.
        viewer.findViewById(R.id.buttonDelete).performClick();
        assertFalse(viewer.isShowing());
        assertEquals(View.GONE, form.findViewById(R.id.imagePhoto03).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.imagePhoto02).getVisibility());

        pick(form.findViewById(R.id.spinnerCategory), "Food");
        ((EditText) form.findViewById(R.id.editAmount)).setText("8");
        form.findViewById(R.id.buttonSave).performClick();
        idle();

        Cursor cursor = database.getCursor("SELECT picture FROM table_movements");
        assertTrue(cursor.moveToFirst());
        // The picture column keeps the stored file names joined by commas, in the order they were
        // added.
        String[] names = cursor.getString(0).split(",");
        cursor.close();
        assertEquals(2, names.length);
        assertEquals(cameraName, names[0]);
        // The gallery copy's name fits the date and time pattern and differs from the camera
        // file's name.
        assertTrue(names[1], names[1].matches("\\d{8}_\\d{6}\\.jpg") && !names[1].equals(cameraName));
        // Each file's content shows where it came from: the bytes written through the capture URI,
        // and the beach original's own name.
        assertEquals("camera", read(new File(pictures, names[0])));
        assertEquals("beach.jpg", read(new File(pictures, names[1])));
        // The picked original is moved, the deleted pick stays in the gallery
        assertFalse(beach.exists());
        assertTrue(dog.exists());
        // After saving, the form hides its photo strip, ready for the next record.
        assertEquals(View.GONE, form.findViewById(R.id.layoutPhotos).getVisibility());

        // Picks with nothing to copy (no file path; an entry removed since) are not named in the next record
        galleryFile("cloud.jpg");
        pickFromGallery(form, shadow, "content://gallery/cloud/cloud.jpg");
        pickFromGallery(form, shadow, "content://gallery/gone.jpg");
        pick(form.findViewById(R.id.spinnerCategory), "Food");
        ((EditText) form.findViewById(R.id.editAmount)).setText("9");
        form.findViewById(R.id.buttonSave).performClick();
        idle();
        cursor = database.getCursor("SELECT amount, picture FROM table_movements ORDER BY _id DESC");
        assertTrue(cursor.moveToFirst());
        // Joining "9" with the picture column gives "9|" only if the column is an empty string,
        // since a null would join as "null".
        assertEquals("9|", cursor.getString(0) + "|" + cursor.getString(1));
        cursor.close();
    }

    /** After the video, the gallery gives back that entry. */
    private static void pickFromGallery(View form, ShadowActivity shadow, String uri) {
        // The gallery opens through a chooser intent started for a result, and the result's data
        // is the picked entry's URI.
        watchVideo(form.findViewById(R.id.imageGallery)::performClick, true);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void photoGatesOnTheEditScreen() {
        long id = record(cash, "Food", "10", "-", "", "");
        // ActivityEditRecords loads the record named by the "id" extra.
        AppCompatActivity edit = Robolectric.buildActivity(ActivityEditRecords.class,
                new Intent(app, ActivityEditRecords.class).putExtra("id", id)).setup().get();
        // No camera on the device
        edit.findViewById(R.id.imageCamera).performClick();
        // This test never sets the camera feature, so the camera tap shows message_information_15
        // alone.
        assertAttention(R.string.message_information_15, 0);

        // A free user: the licence dialog leads to the licence screen
        edit.findViewById(R.id.imageGallery).performClick();
        // For a free user the gallery tap shows the licence dialog, whose text offers the video.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_progress_07), text(dialog.findViewById(R.id.textWatchVideo)));
        // textBenefits closes the dialog and starts ActivityProLicense; the user stays free
        // afterwards.
        dialog.findViewById(R.id.textBenefits).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityProLicense.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertFalse(func.isPRO());

        // After the video, a refused permission is explained
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        watchVideo(edit.findViewById(R.id.imageCamera)::performClick, true);
        // The camera asks for its permissions with request code 1003. Denying both gives the
        // camera explanation, with a second line pointing to settings.
        ShadowActivity.PermissionsRequest request = shadowOf(edit).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertAttention(R.string.permission_camera, R.string.permission_settings);
    }

    @Test
    public void editFromTheRowMenuUpdatesTheRecord() {
        // With two stored photos the second photo slot is shown.
        long id = record(cash, "Food", "10", "-", "old", "a.jpg,b.jpg");
        AppCompatActivity edit = fromRowMenu(id, R.string.edit, ActivityEditRecords.class);
        assertEquals("10", text(edit.findViewById(R.id.editAmount)));
        assertEquals("Food", text(edit.findViewById(R.id.spinnerCategory)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.imagePhoto02).getVisibility());

        ((EditText) edit.findViewById(R.id.editAmount)).setText("15");
        ((EditText) edit.findViewById(R.id.editDetail)).setText("new");
        // The account is picked before the category, because changing the account clears the
        // category, as editFormRefusesBadInputAndAMissingRecord shows.
        pick(edit.findViewById(R.id.spinnerAccount), "Bank");
        pick(edit.findViewById(R.id.spinnerCategory), "Transport");
        edit.findViewById(R.id.buttonSave).performClick();

        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // Account, category, amount and detail change, while sign, time and photos keep their
        // values. The count stays at 1, so editing updates the row in place.
        assertEquals("Bank|Transport|15|-|new|09:30 am|a.jpg,b.jpg", row(id));
        assertEquals(1, database.getCount("table_movements", "rows"));
    }

    @Test
    public void copyFromTheRowMenuAddsARecord() {
        long id = record(cash, "Food", "10", "-", "bus", "");
        AppCompatActivity copy = fromRowMenu(id, R.string.copy, ActivityEditRecords.class);
        // Copy opens the same edit screen, and its title shows the copy string.
        assertEquals(app.getString(R.string.copy), text(copy.findViewById(R.id.textTitle)));
        ((EditText) copy.findViewById(R.id.editAmount)).setText("4");
        copy.findViewById(R.id.buttonSave).performClick();

        assertTrue(copy.isFinishing());
        // The original keeps its amount of 10. The new row, at the last id, carries amount 4 and
        // every other value unchanged.
        assertEquals(cash + "|Food|10|-|bus|09:30 am|", row(id));
        assertEquals(cash + "|Food|4|-|bus|09:30 am|", row(database.getLastId("table_movements")));
        assertEquals(2, database.getCount("table_movements", "rows"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // decodes the photo files
    public void photosOfARecordOpenFromTheRowMenu() throws IOException {
        long id = record(cash, "Food", "10", "-", "", "a.jpg,b.jpg");
        // a.jpg is a saved photo of 4 x 3 pixels, b.jpg is gone
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "a.jpg"))) {
            // A real JPEG, so the photo list decodes it at its true 4-pixel width.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppCompatActivity photos = fromRowMenu(id, R.string.show_photos, ActivityShowPhotos.class);
        ListView list = photos.findViewById(R.id.listPhotos);
        // Both stored names are listed, even b.jpg, which has no file.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("a.jpg", text(row.findViewById(R.id.textPhoto)));
        assertEquals(4, ((ImageView) row.findViewById(R.id.imagePhoto)).getDrawable().getIntrinsicWidth());
        assertEquals("b.jpg", text(list.getAdapter().getView(1, null, list).findViewById(R.id.textPhoto)));
    }

    @Test
    public void editFormRefusesBadInputAndAMissingRecord() {
        long id = record(cash, "Food", "10", "-", "", "");
        AppCompatActivity edit = Robolectric.buildActivity(ActivityEditRecords.class,
                new Intent(app, ActivityEditRecords.class).putExtra("id", id)).setup().get();
        EditText amount = edit.findViewById(R.id.editAmount);
        View save = edit.findViewById(R.id.buttonSave);

        // An empty amount is refused with message_attention_01.
        amount.setText("");
        save.performClick();
        assertAttention(R.string.message_attention_01, 0);
        amount.setText("3");
        // Another account clears the category
        pick(edit.findViewById(R.id.spinnerAccount), "Bank");
        save.performClick();
        assertAttention(R.string.message_attention_03, 0);
        pick(edit.findViewById(R.id.spinnerCategory), "Food");
        // "3,5,1" is refused with message_attention_01 and message_attention_46 as its second
        // line.
        amount.setText("3,5,1");
        save.performClick();
        assertAttention(R.string.message_attention_01, R.string.message_attention_46);
        assertFalse(edit.isFinishing());
        // After three refused saves the stored row is unchanged and the screen stays open.
        assertEquals(cash + "|Food|10|-||09:30 am|", row(id));

        // id + 1 is past the last written id, so no record with that id exists.
        AppCompatActivity missing = Robolectric.buildActivity(ActivityEditRecords.class,
                new Intent(app, ActivityEditRecords.class).putExtra("id", id + 1)).setup().get();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_error_try_again), text(error.findViewById(R.id.textLine1)));
        // OK on the error dialog closes the screen.
        error.findViewById(R.id.buttonOk).performClick();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void editingATransferChangesBothHalves() {
        String transfer = app.getString(R.string.transfer);
        long source = record(cash, transfer, "30", "-", "move", "");
        long target = record("Bank", transfer, "30", "+", "move", "");
        // Setting the transfer column to 1 on rows that have 0 marks both records as halves of a
        // transfer.
        database.update("table_movements", "transfer", "1", "transfer=0");

        AppCompatActivity edit = fromRowMenu(source, R.string.edit, ActivityEditRecords.class);
        // For a transfer, cardView2 is hidden and a tap on the category spinner only shows the
        // transfer messages.
        assertEquals(View.GONE, edit.findViewById(R.id.cardView2).getVisibility());
        edit.findViewById(R.id.spinnerCategory).performClick();
        assertAttention(R.string.message_transfer_01, R.string.message_transfer_02);
        ((EditText) edit.findViewById(R.id.editAmount)).setText("35");
        ((EditText) edit.findViewById(R.id.editDetail)).setText("moved");
        edit.findViewById(R.id.buttonSave).performClick();

        assertTrue(edit.isFinishing());
        // Saving one half writes the new amount and detail to both halves, and each keeps its own
        // account and sign.
        assertEquals(cash + "|" + transfer + "|35|-|moved|09:30 am|", row(source));
        assertEquals("Bank|" + transfer + "|35|+|moved|09:30 am|", row(target));
    }

    @Test
    public void deleteFromTheRowMenuTakesBothHalvesOfATransfer() {
        String transfer = app.getString(R.string.transfer);
        record(cash, "Food", "10", "-", "", "");
        long source = record(cash, transfer, "30", "-", "move", "");
        record("Bank", transfer, "30", "+", "move", "");
        // Only the two rows in the transfer category get the flag, so the Food row stays an
        // ordinary movement.
        database.update("table_movements", "transfer", "1", "category='" + transfer + "'");
        AppCompatActivity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        ListView menu = rowMenu(main, source);
        // Half of a transfer can't be copied
        assertEquals(Arrays.asList(R.string.edit, R.string.delete), entries(menu));
        // Delete asks for confirmation with message_question_01 before anything is removed.
        choose(menu, R.string.delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_question_01), text(confirm.findViewById(R.id.textBody)));
        confirm.findViewById(R.id.buttonOk).performClick();
        idle();

        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        // Both halves are gone, leaving only the Food row, in both the table and the list.
        assertEquals(1, database.getCount("table_movements", "rows"));
        assertEquals(1, ((ListView) main.findViewById(R.id.listMovements)).getAdapter().getCount());
    }

    // ------------------------------------------------------------------------------------------

    /** From the app's start: the movement list of the drawer, the record's row, then an entry of its menu. */
    private AppCompatActivity fromRowMenu(long id, int entry, Class<? extends Activity> expected) {
        AppCompatActivity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        choose(rowMenu(main, id), entry);
        // Robolectric doesn't start the next activity by itself, so the test builds it from the
        // captured intent, which carries the extras that the row menu set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the movement list from the drawer and taps the record's row; gives the menu's list. */
    private static ListView rowMenu(AppCompatActivity main, long id) {
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 2, 2);
        idle();
        ListView list = main.findViewById(R.id.listMovements);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the adapter's item id, which the test expects to equal the
            // record's _id.
            if (list.getAdapter().getItemId(i) == id) {
                // The row's view and id are passed as a real tap would pass them, and the record
                // menu is the list view of the latest dialog.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                return ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            }
        }
        // Fails when the record has no row in the list as opened.
        throw new AssertionError("no row " + id);
    }

    private static List<Integer> entries(ListView menu) {
        List<Integer> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each entry's getString is a string resource id, so it compares directly with
            // R.string values.
            entries.add(((ModelImageText) menu.getAdapter().getItem(i)).getString());
        }
        return entries;
    }

    private static void choose(ListView menu, int entry) {
        // indexOf boxes entry to an Integer and compares by value; -1 fails the assertion.
        int index = entries(menu).indexOf(entry);
        assertTrue("no menu entry", index >= 0);
        menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
    }

    private long record(String account, String category, String amount, String sign, String detail, String photos) {
        // Today's date from Function and the fixed time 09:30 am, so every row string ends in that
        // time; an empty photos string leaves the picture column empty.
        database.writeMovement(0, account, category, amount, sign, detail, func.getDate(), "09:30 am", photos, "", true, false);
        // The new record's id is read back as the table's last id.
        return database.getLastId("table_movements");
    }

    /** account|category|amount|sign|detail|time|picture */
    private String row(long id) {
        // A null column would join as "null", so empty strings and nulls read differently here.
        Cursor c = database.getCursor("SELECT account, category, amount, sign, detail, time, picture FROM table_movements WHERE _id=" + id);
        assertTrue(c.moveToFirst());
        String row = c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
                + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6);
        c.close();
        return row;
    }

    private void assertAttention(int line1, int line2) {
        // Checks that the latest dialog is showing and compares its lines; a line2 of 0 skips the
        // second line. The dialog is then dismissed, so the next call's isShowing check fails
        // unless a new dialog has opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(line1), text(dialog.findViewById(R.id.textLine1)));
        if (line2 != 0) assertEquals(app.getString(line2), text(dialog.findViewById(R.id.textLine2)));
        dialog.dismiss();
    }

    private File galleryFile(String name) throws IOException {
        File folder = new File(app.getCacheDir(), "gallery");
        folder.mkdirs();
        File file = new File(folder, name);
        // The file's content is its own name, so a copy's origin can be checked.
        write(file, name);
        return file;
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The device's gallery: content://gallery/NAME is the file NAME of the cache's gallery folder. */
    public static class Gallery extends ContentProvider {
        private File file(Uri uri) {
            return new File(new File(getContext().getCacheDir(), "gallery"), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Offers the display name and the DATA file path; an entry has a row only while its
            // file exists, and a URI of more than one segment gets a null path.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA});
            // An entry removed since has no row; one of another app's store (cloud/NAME) no file path
            if (file(uri).exists()) {
                cursor.addRow(new Object[]{uri.getLastPathSegment(), uri.getPathSegments().size() > 1 ? null : file(uri).getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 when the file was removed, otherwise 0.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every entry is reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
