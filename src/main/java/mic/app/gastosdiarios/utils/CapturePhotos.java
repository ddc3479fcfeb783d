/*
 * Collects up to three photo attachments from the camera or the gallery into a shared list of
 * ModelPhoto, shows them in three image views, and copies them into the pictures folder on save.
 * Camera and gallery requests check, in order, for a camera (camera only), PRO status, the
 * three-photo limit and runtime permissions. Without PRO, a dialog offers the license screen or a
 * rewarded video whose reward lets one capture go ahead. The host must call setImageViews and
 * setLayoutPhotos before loadPhotos or clearPhotos, and pass REQUEST_CAMERA and REQUEST_GALLERY
 * results to attendImageFromCamera and attendImageFromGallery; the camera file name travels
 * between those calls in the "file_image" preference.
 */
package mic.app.gastosdiarios.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityProLicense;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.models.ModelPhoto;

/**
 * To capture photos, the device should have a camera.
 */
public class CapturePhotos {

    /**
     * Request codes passed to startActivityForResult and requestPermissions; the host compares
     * incoming codes with these to pick the matching attend method.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_GALLERY = 1002;
    public static final int REQUEST_PERMISSION_CAMERA = 1003;
    public static final int REQUEST_PERMISSION_GALLERY = 1004;
    private static final String TAG = "CAPTURE_PHOTOS";
    private static final String ADS = "REWARDED_VIDEO";
    private CustomDialog customDialog;
    private Context context;
    private FileManager fileManager;
    private Fragment fragment;
    private Activity activity;
    private SharedPreferences preferences;
    /**
     * Shared attachment list; setPhotos replaces it with the caller's own list, and loadPhotos
     * shows at most its first three entries.
     */
    private List<ModelPhoto> photos = new ArrayList<>();
    private Function func;
    private ImageView imagePhoto01;
    private ImageView imagePhoto02;
    private ImageView imagePhoto03;
    private LinearLayout layoutPhotos;
    /**
     * Set by each call of setRewardedVideo; showRewardedVideo needs it set first, which
     * dialogLicenseRequired ensures.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set by onRewarded and consumed when the ad closes; it decides whether the paused capture
     * goes on.
     */
    private boolean isRewarded = false;
    /**
     * Index into the angle list of dialogViewPhoto, cycling 0 to 3; being a field, it carries over
     * from one viewing dialog to the next.
     */
    private int rotate = 0;

    /**
     * The context must be an Activity, or the cast throws ClassCastException; with a fragment set,
     * permission requests and activity launches go through it, so results come back to the
     * fragment.
     */
    public CapturePhotos(Context context, Fragment fragment) {
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.func = new Function(context);
        this.fragment = fragment;
        this.preferences = func.getSharedPreferences();
    }

    /**
     * Leaves fragment null, so requests and their results go through the activity.
     */
    public CapturePhotos(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.func = new Function(context);
        this.preferences = func.getSharedPreferences();
    }

    /**
     * Drops each view's image and resets it to center crop; visibility is left to the caller.
     */
    private void clear(List<ImageView> imageViews) {
        for (ImageView imageView : imageViews) {
            imageView.setImageResource(0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Copies only when the source exists and the target does not, then returns whether registering
     * the target with the gallery succeeded. Returns false with no message when the source is
     * missing or the target already exists, and with a toast when the copy itself fails.
     */
    private boolean copy(File source, File target) {

        Log.i(TAG, "source: " + source.exists());
        Log.i(TAG, "target: " + target.exists());

        if (source.exists() && !target.exists()) {
            if (fileManager.copyFile(source, target)) {
                return fileManager.updateGallery(target);
            } else {
                Toast.makeText(context, R.string.message_drive_09, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Can't copy file: " + source.getAbsolutePath());
            }
        }

        return false;
    }

    /**
     * File in the pictures folder for an attached image.
     *
     * @return file
     */
    private File createFileImage(String fileName) {
        return new File(fileManager.getFolderPictures(), fileName);
    }

    /**
     * Crea un archivo jpg provisional.
     *
     * @return Devuelve el archivo.
     */
    private File createTempJPG() {
        Log.i(TAG, "createTempJPG() ");
        // The name has one-second resolution, so two captures in the same second share it; it is
        // stored because the result arrives later in attendImageFromCamera, which reads it back
        // from preferences.
        File result = new File(fileManager.getFolderTemporary(), createTimeStamp());
        this.preferences.edit().putString("file_image", result.getName()).apply();
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    private String createTimeStamp() {
        // Gives an eight-digit date, an underscore and a six-digit time, with ".jpg" appended.
        String formatDate = "yyyyMMdd_HHmmss";
        String timeStamp = new SimpleDateFormat(formatDate).format(new Date());
        return timeStamp + ".jpg";
    }

    private void deleteFromGallery(Uri uri) {
        Log.i(TAG, "deleteFromGallery()");
        try {
            // A SecurityException, raised when the app may not delete that entry, is recorded and
            // logged, and the gallery entry stays.
            context.getContentResolver().delete(uri, null, null);
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Deletes the temporary image and removes it from the list.
     *
     * @param position position of the image in the list.
     */
    private void deleteTempImage(int position) {
        // The position must be valid, or get throws. The list entry is removed even when the name
        // is null or no file exists; a gallery photo's name is its display name, so only a file of
        // that name in the temporary folder would be deleted.
        ModelPhoto photo = photos.get(position);
        if (photo.getName() != null) {
            File file = getTempJPG(photo.getName());
            if (file.exists()) {
                file.delete();
            }
        }
        photos.remove(position);
    }

    @SuppressLint("InlinedApi")
    private boolean hasCamera() {
        // FEATURE_CAMERA_ANY counts a front, back or external camera.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private File getImageJPG(String fileName) {
        return new File(fileManager.getFolderPictures(), fileName);
    }

    /**
     * For a content URI, takes DISPLAY_NAME from the first row; otherwise, or when that is null,
     * it falls back to the last path segment, so "/a/b/IMG_1.jpg" gives "IMG_1.jpg", and a path
     * without a slash is returned whole. A null path makes requireNonNull throw
     * NullPointerException.
     */
    private String getName(Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            if (cursor != null) cursor.close();
        }
        if (result == null) {
            result = uri.getPath();
            int cut = Objects.requireNonNull(result).lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private void openLicenseActivity(Dialog dialog, View view) {
        dialog.dismiss();
        activity.startActivity(new Intent(context, ActivityProLicense.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Nothing plays if the ad has not loaded, but the button that calls this is only enabled once
     * a load succeeds.
     */
    private void dismissAndShowVideo(Dialog dialog, View view) {
        dialog.dismiss();
        showRewardedVideo();
    }

    /**
     * Carga la imagen.
     *
     * @param photo Archivo.
     * @param view  Vista donde se cargará la imagen.
     */
    private void load(ModelPhoto photo, ImageView view) {

        // Gallery photos load from their URI; camera photos try the temporary folder, then the
        // pictures folder, then a placeholder image. A null URI or name leaves the view as it was.
        if (photo.isFromGallery()) {
            if (photo.getUri() != null) {
                Log.i(TAG, "uri: " + photo.getUri());
                view.setImageURI(photo.getUri());
            } else {
                Log.i(TAG, "uri is null");
            }
        } else {
            if (photo.getName() != null) {
                File file1 = getTempJPG(photo.getName());
                File file2 = getImageJPG(photo.getName());

                // The temporary file is checked first, so an unsaved capture wins over a saved
                // file of the same name.
                if (file1.exists()) {
                    view.setImageURI(Uri.fromFile(file1));
                    Log.i(TAG, "path: " + file1.getPath());
                } else if (file2.exists()) {
                    view.setImageURI(Uri.fromFile(file2));
                    Log.i(TAG, "path: " + file2.getPath());
                } else {
                    view.setImageResource(R.drawable.image_not_found);
                    Log.i(TAG, "Not found: " + file1.getPath());
                    Log.i(TAG, "Not found: " + file2.getPath());
                }
            } else {
                Log.i(TAG, "name is null");
            }
        }
    }

    private void loadRewardedVideo() {
        // The ad unit id comes from a string resource; the load outcome arrives through the
        // listener set in setRewardedVideo.
        String ads_unit = func.getstr(R.string.id_rewarded_video_take_photo);
        rewardedVideoAd.loadAd(ads_unit, new AdRequest.Builder().build());
    }

    private File getTempJPG(String fileName) {
        return new File(fileManager.getFolderTemporary(), fileName);
    }

    /**
     * Steps the index 0, 1, 2, 3 and back to 0, then applies that angle: a first tap from 0 moves
     * to index 1, 90 degrees, and a tap at 3 wraps to index 0, 0 degrees.
     */
    private void rotatePhoto(PhotoView imageViewer, List rotationList, View view) {

        if (rotate >= 3) rotate = 0;
        else rotate += 1;

        Log.i(TAG, "rotate: " + rotate);

        imageViewer.setRotationTo((Integer) rotationList.get(rotate));
    }

    /**
     * The entry is deleted before the reload, so the strip shows the shortened list; the dialog
     * closes last.
     */
    private void deleteImageAndReload(int position, Dialog dialog, View view) {
        deleteTempImage(position);
        loadPhotos();
        dialog.dismiss();
    }

    /**
     * Asks for camera and write access together; the answer comes back under
     * REQUEST_PERMISSION_CAMERA to the fragment when one is set, or else to the activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestCameraPermissions() {
        if (activity != null) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (fragment != null) {
                fragment.requestPermissions(permissions, REQUEST_PERMISSION_CAMERA);
            } else {
                activity.requestPermissions(permissions, REQUEST_PERMISSION_CAMERA);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestGalleryPermissions() {
        if (activity != null) {
            // Gallery access asks for read and write storage together, answered under
            // REQUEST_PERMISSION_GALLERY.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (fragment != null) {
                fragment.requestPermissions(permissions, REQUEST_PERMISSION_GALLERY);
            } else {
                activity.requestPermissions(permissions, REQUEST_PERMISSION_GALLERY);
            }
        }
    }

    /**
     * Gets the rewarded ad instance, attaches a listener bound to this requestCode, and starts a
     * load. The reward button stays disabled until onRewardedVideoAdLoaded enables it in the
     * license text color. Each call replaces the listener, so the latest dialog's request code
     * decides which flow resumes.
     */
    private void setRewardedVideo(final int requestCode, TextView buttonGetReward, int textColor) {

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem reward) {
                isRewarded = true;
                Log.i(ADS, "*** REWARDED ***");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // Leaving the app through the ad clears any reward already earned, so the close
                // that follows shows the not-seen dialog.
                isRewarded = false;
                Log.i(ADS, "User left application!");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Only a granted reward continues to the permission check and the capture, and it is
                // spent on that one photo. Closing early shows the "not seen" dialog.
                if (isRewarded) {
                    isRewarded = false;
                    if (requestCode == REQUEST_CAMERA) verifyCameraPermissions();
                    if (requestCode == REQUEST_GALLERY) verifyGalleryPermissions();
                } else {
                    customDialog.createDialog(R.string.rewarded_not_seen_2, "", R.layout.dialog_information);
                }
                // Reloads after every close, so a later dialog can find an ad ready.
                loadRewardedVideo();
                Log.i(ADS, "Ad video is closed...");
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // After a failed load the reward button keeps its disabled progress text.
                isRewarded = false;
                Log.i(ADS, "Failed to load video Ad...");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Log.i(ADS, "Ad video is loaded...");
                buttonGetReward.setText(R.string.license_promotion_button_2);
                buttonGetReward.setTextColor(textColor);
                buttonGetReward.setEnabled(true);
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });

        loadRewardedVideo();
    }

    private void showRewardedVideo() {
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the camera opens at once; from API 23
     * on, camera and write access must both be held, or they are requested and nothing more
     * happens here until the permission answer arrives.
     */
    private void verifyCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dispatchIntentCamera();
            } else {
                requestCameraPermissions();
            }
        } else {
            dispatchIntentCamera();
        }
    }

    /**
     * Same scheme as the camera check, with read and write storage access before the picker opens.
     */
    private void verifyGalleryPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dispatchIntentGallery();
            } else {
                requestGalleryPermissions();
            }
        } else {
            dispatchIntentGallery();
        }
    }

    /**
     * Relies on the name createTempJPG stored, so it must follow a capture dispatched by
     * dispatchIntentCamera; the new entry points at the temporary file through a file URI.
     */
    public void attendImageFromCamera() {
        Log.i(TAG, "attendImageFromCamera()");
        String name = preferences.getString("file_image", null);
        Uri uri = Uri.fromFile(getTempJPG(name));
        photos.add(new ModelPhoto(name, uri));
        loadPhotos();
    }

    /**
     * Keeps the display name for showing and a timestamp taken now, which saveTempPhotos later
     * uses as the file name in the pictures folder. A result without a URI adds nothing but still
     * refreshes the views.
     */
    public void attendImageFromGallery(Intent data) {
        Log.i(TAG, "attendImageFromGallery()");

        Uri uri = data.getData();
        if (uri != null) {
            String name = getName(uri);
            Log.i(TAG, name);

            String timeStamp = createTimeStamp();
            photos.add(new ModelPhoto(name, uri, timeStamp));
        }

        loadPhotos();
    }

    /**
     * Clears the photo list and the image views.
     */
    public void clearPhotos() {
        // Needs setLayoutPhotos and setImageViews to have been called first.
        photos.clear();
        layoutPhotos.setVisibility(View.GONE);
        clear(Arrays.asList(imagePhoto01, imagePhoto02, imagePhoto03));
    }

    /**
     * Shows a large image inside a dialog.
     *
     * @param position position of the image in the list.
     */
    public void dialogViewPhoto(final int position) {

        // A position outside the list opens no dialog.
        if (position >= 0 && position < photos.size()) {

            String name = photos.get(position).getName();

            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_view_photo, true);
            customDialog.setTextDialog(R.id.textFileName).setText(name);

            // The theme is applied to the dialog's content root; the rotate icon takes the theme's
            // text color.
            View root = Objects.requireNonNull(dialog.getWindow()).getDecorView().findViewById(android.R.id.content);
            Theme theme = new Theme(context, root);

            ImageButton imageRotate = dialog.findViewById(R.id.imageRotate);
            theme.changeDrawableColor(imageRotate, theme.getTextColor());

            final PhotoView imageViewer = dialog.findViewById(R.id.imagePhoto);

            Button buttonDelete = customDialog.setButtonDialog(R.id.buttonDelete);
            Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

            // Angles indexed by rotate; -90 stands for 270, so four taps bring the image back
            // upright.
            final List rotationList = new ArrayList<>(Arrays.asList(0, 90, 180, -90));

            imageRotate.setOnClickListener(view -> rotatePhoto(imageViewer, rotationList ,view));

            final ViewTreeObserver viewTreeObserver = imageViewer.getViewTreeObserver();
            // The image is loaded in the first pre-draw pass, once the PhotoView is laid out; the
            // listener removes itself so it runs only once, and returning false skips that frame
            // so the next one draws the loaded image.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    ViewTreeObserver vto = imageViewer.getViewTreeObserver();
                    if (vto.isAlive()) vto.removeOnPreDrawListener(this);

                    // The list is read at draw time, so the position must still exist then.
                    load(photos.get(position), imageViewer);
                    return false;
                }
            });

            // For a gallery photo this removes only the list entry, since its file is not in the
            // temporary folder.
            buttonDelete.setOnClickListener(view -> deleteImageAndReload(position, dialog, view));

            buttonClose.setOnClickListener(view -> dialog.dismiss());
        }
    }

    /**
     * Runs only when some app handles ACTION_IMAGE_CAPTURE; otherwise nothing happens and no file
     * name is stored. The camera writes into the temporary file, and the result comes back under
     * REQUEST_CAMERA.
     */
    public void dispatchIntentCamera() {
        Log.i(TAG, "dispatchIntentCamera()");

        if (activity != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                File file = createTempJPG();
                // The camera app gets a content URI of the app's file provider, with a grant to
                // write it, instead of the file's path.
                Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

                Log.i(TAG, "Uri: " + photoUri);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Read and write grants on the intent let the camera app use the provider URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (fragment != null) {
                    fragment.startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    activity.startActivityForResult(intent, REQUEST_CAMERA);
                }
            }
        }
    }

    public void dispatchIntentGallery() {
        Log.i(TAG, "dispatchIntentGallery()");

        if (activity != null) {
            // Installs a VM policy with no checks enabled, replacing whatever process-wide VM
            // policy was active.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // Picks from external images through a chooser titled with the choose_option string;
            // the chosen URI returns under REQUEST_GALLERY.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            String chooseOption = func.getstr(R.string.choose_option);

            if (fragment != null) {
                fragment.startActivityForResult(Intent.createChooser(intent, chooseOption), REQUEST_GALLERY);
            } else {
                activity.startActivityForResult(Intent.createChooser(intent, chooseOption), REQUEST_GALLERY);
            }
        }
    }

    private String getPathFromUri(Uri uri) {
        // Returns "" when the query gives no cursor, and null when it has no row (the entry is
        // gone). The column value itself may be null too, which the caller turns into a
        // NullPointerException.
        String result = "";
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            cursor.close();
        }
        return result;
    }

    /**
     * Joins the names in list order with listToString; after saveTempPhotos, gallery entries carry
     * their saved file names, not their display names.
     */
    public String getPhotoNames() {
        Log.i(TAG, "getPhotoNames()");
        List<String> names = new ArrayList<>();
        for (ModelPhoto photo : photos) {
            names.add(photo.getName());
            Log.i(TAG, photo.getName());
        }

        return func.listToString(names);
    }

    /**
     * Carga la lista de fotos.
     */
    public void loadPhotos() {

        // Every view is hidden, then shown again for each existing photo: with two photos, views
        // one and two show and the third stays hidden. Entries past the third stay in the list but
        // are not shown, and the strip is hidden when the list is empty.
        Log.i(TAG, "loadPhotos()");

        List<ImageView> imageViews = Arrays.asList(imagePhoto01, imagePhoto02, imagePhoto03);

        clear(imageViews);

        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setVisibility(View.GONE);

            if (photos.size() >= i + 1) {
                load(photos.get(i), imageViews.get(i));
                imageViews.get(i).setVisibility(View.VISIBLE);
            }
        }

        if (photos.isEmpty()) {
            layoutPhotos.setVisibility(View.GONE);
        } else {
            layoutPhotos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copia las imágenes, de la galería o de la carpeta temporal, a la carpeta de imágenes.
     */
    public void saveTempPhotos() {
        // Gallery photos are renamed to the timestamp taken when picked, and their real path comes
        // from the media store DATA column. A file already in the pictures folder keeps its own
        // name and is not copied; otherwise it is copied, and the gallery entry is deleted only
        // when the copy and the gallery update both report success. Camera photos are copied from
        // the temporary folder under the same name.
        Log.i(TAG, "saveTempPhotos()");
        for (int i = 0; i < photos.size(); i++) {
            ModelPhoto photo = photos.get(i);
            if (photo.isFromGallery()) {

                String fileName = photo.getTimeStamp();
                photo.setName(fileName);

                try {
                    String sourcePath = getPathFromUri(photo.getUri());
                    File source = new File(Objects.requireNonNull(sourcePath));
                    File target = createFileImage(fileName);

                    // Objects.equals also copes with a null parent folder.
                    if (Objects.equals(source.getParentFile(), target.getParentFile())) {
                        Log.i(TAG, "The file is already in the application folder, it is not necessary to copy again.");
                        photo.setName(source.getName());
                    } else {
                        Log.i(TAG, "The file will be copied to the application folder.");
                        if (copy(source, target)) {
                            deleteFromGallery(photo.getUri());
                        }
                    }
                }catch (NullPointerException e){
                    // Catches a null path or column value from getPathFromUri; i-- after the
                    // removal keeps the loop on the entry that moves into this slot.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(context, "error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e(TAG, "error: " + e.getMessage());
                    // Nothing was copied, so the record does not name the photo.
                    photos.remove(i--);
                }

            } else {
                // An existing target is not overwritten, and the temporary file stays where it is.
                File file = getTempJPG(photo.getName());
                copy(file, createFileImage(file.getName()));
            }
        }
    }

    /**
     * Must be set before loadPhotos or clearPhotos touch the views.
     */
    public void setImageViews(ImageView imageView01, ImageView imageView02, ImageView imageView03) {
        this.imagePhoto01 = imageView01;
        this.imagePhoto02 = imageView02;
        this.imagePhoto03 = imageView03;
    }

    public void setLayoutPhotos(LinearLayout layoutPhotos) {
        this.layoutPhotos = layoutPhotos;
    }

    /**
     * Keeps a reference to the caller's list, so additions and removals here show up in it.
     */
    public void setPhotos(List<ModelPhoto> photos) {
        this.photos = photos;
    }

    public void takePhotoFromCamera() {

        Log.i(TAG, "takePhotoFromCamera()");

        // Without PRO the license dialog appears whatever the count; after a reward, the listener
        // calls verifyCameraPermissions directly, past this count check.
        if (!hasCamera()) {
            customDialog.createDialog(R.string.message_information_15, "", R.layout.dialog_information);
        } else if (!func.isPRO()) {
            dialogLicenseRequired(REQUEST_CAMERA);
        } else if (photos.size() >= 3) {
            customDialog.createDialog(R.string.message_information_16, "", R.layout.dialog_information);
        } else {
            verifyCameraPermissions();
        }
    }

    public void takePhotoFromGallery() {

        Log.i(TAG, "takePhotoFromGallery()");

        if (!func.isPRO()) {
            dialogLicenseRequired(REQUEST_GALLERY);
        } else if (photos.size() >= 3) {
            customDialog.createDialog(R.string.message_information_16, "", R.layout.dialog_information);
        } else {
            verifyGalleryPermissions();
        }
    }

    /**
     * This dialog is shown when the user has not purchased the PRO version.
     */
    private void dialogLicenseRequired(int requestCode) {
        // The reward button starts disabled with progress text until an ad loads; it borrows the
        // license link's text color once enabled.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_require, false);

        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);

        TextView buttonLicense = customDialog.setTextAccent(R.id.textBenefits);
        TextView buttonGetReward = customDialog.setTextDialog(R.id.textWatchVideo);
        buttonGetReward.setText(R.string.message_progress_07);
        buttonGetReward.setEnabled(false);

        setRewardedVideo(requestCode, buttonGetReward, buttonLicense.getCurrentTextColor());

        buttonLicense.setOnClickListener(view -> openLicenseActivity(dialog, view));
        buttonGetReward.setOnClickListener(view -> dismissAndShowVideo(dialog, view));
        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(view -> dialog.dismiss());
    }
}
