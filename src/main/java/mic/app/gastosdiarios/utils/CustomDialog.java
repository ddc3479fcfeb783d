/*
 * Builds Android dialogs sized to the screen and remembers the last one built, together with a
 * Theme bound to that dialog's window. The set*Dialog methods fetch views of that stored dialog,
 * styled by the theme. So a dialog must be built first, and its views must be fetched before
 * another build replaces both the dialog and the theme. The ready-made dialogs keep that order:
 * build, style each view, then attach click listeners that dismiss their own local reference to
 * the dialog. The PopupWindow helpers reuse the current theme's drawer background so drop-down
 * lists match the dialogs.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityProLicense;

/**
 * Builds and shows the app's dialogs. The set*Dialog(id) methods find and style the views of the
 * last dialog built.
 */
public class CustomDialog {

    private final Context context;
    private final Function func;
    /**
     * Created with a null view until build replaces it with a Theme bound to the newest dialog's
     * decor view; the styled lookups below all go through it.
     */
    private Theme theme;
    /**
     * The most recently built dialog; setRecyclerViewDialog and the compound-button setters search
     * it directly, so they need a prior build or they dereference null.
     */
    private Dialog dialog;
    private String date = "";

    public CustomDialog(Context context) {
        this.context = context;
        this.func = new Function(context);
        this.theme = new Theme(context, null);
    }

    public Dialog buildDialog(int layout, boolean cancelable) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width is 90% of the screen, capped at 480 dp. For example, 1080 px at density 2.75
        // gives min(972, 1320) = 972 px.
        return build(layout, cancelable, (int) Math.min(metrics.widthPixels * 0.9, 480 * metrics.density));
    }

    public Dialog buildPopupDialog(int layout) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width is 70% of the screen, capped at 300 dp. For example, 1080 px at density 2.75
        // gives min(756, 825) = 756 px; touching outside always closes it.
        Dialog popup = build(layout, true, (int) Math.min(metrics.widthPixels * 0.7, 300 * metrics.density));
        popup.setCanceledOnTouchOutside(true);
        return popup;
    }

    private Dialog build(int layout, boolean cancelable, int width) {
        // Overwrites the shared dialog and theme, so views of any earlier dialog can no longer be
        // reached through the set*Dialog methods.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        Window window = dialog.getWindow();
        theme = new Theme(context, window.getDecorView());
        window.setBackgroundDrawableResource(theme.getBackgroundResource());
        // The width is set after show(), so the size the window takes when it is shown does not
        // replace it; the height wraps the content.
        dialog.show();
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /** Moves the popup dialog next to the view that opened it. */
    public void setPositionChange(Dialog popup, View anchor) {
        Window window = popup.getWindow();
        if (window == null) return;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        WindowManager.LayoutParams params = window.getAttributes();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        params.gravity = Gravity.TOP | Gravity.START;
        // params.width is the width build gave the window, so the popup starts at the anchor's
        // left edge but is pulled left to stay on screen. For example, anchor x 900, screen 1080,
        // width 756 gives min(900, 324) = 324.
        params.x = Math.max(0, Math.min(location[0], screenWidth - params.width));
        // The top of the popup is aligned with the top of the anchor, so it covers the anchor
        // rather than dropping below it.
        params.y = location[1];
        window.setAttributes(params);
    }

    public PopupWindow buildPopupWindow(View anchor) {
        PopupWindow popup = new PopupWindow(context);
        // The popup is at least as wide as the anchor and never narrower than 220 dp.
        popup.setWidth(Math.max(anchor.getWidth(), (int) (220 * context.getResources().getDisplayMetrics().density)));
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a touch outside, or back, close the drop-down; the
        // background set below is what gives it a drawable to draw and dismiss with.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, theme.getDrawerBackgroundResource()));
        return popup;
    }

    public void displayPopup(PopupWindow popup, View anchor, ListView listView) {
        // The list gets the same drawer background as the popup so no different colour shows
        // around the rows.
        listView.setBackgroundResource(theme.getDrawerBackgroundResource());
        popup.setContentView(listView);
        popup.showAsDropDown(anchor);
    }

    public void setDate(String date) {
        this.date = date;
    }

    // ---------------------------------------------------------------- views of the last dialog
    public TextView setTextDialog(int id) {
        return theme.setTextView(id);
    }

    public TextView setTitleDialog(int id) {
        return theme.setTitleDialog(id);
    }

    public TextView setTextAccent(int id) {
        return theme.setTitleDialog(id);
    }

    public TextView setSpinnerDialog(int id) {
        return theme.setSpinner(id);
    }

    public TextView setCellDialog(int id) {
        TextView view = theme.setRowText(id);
        // Only a found view gets the normal cell background; a missing id returns null unchanged.
        if (view != null) view.setBackgroundResource(theme.getCellNormalResource());
        return view;
    }

    public TextView setHeaderDialog(int id) {
        return theme.setHeaderText(id);
    }

    public TextView setTotalText(int id) {
        return theme.setTotalText(id);
    }

    public Button setButtonDialog(int id) {
        return theme.setButton(id);
    }

    public EditText setEditDialog(int id) {
        return theme.setEditText(id);
    }

    public ListView setListViewDialog(int id) {
        return theme.setListView(id);
    }

    public ListView setListViewDialog(int id, int dividerHeight) {
        return theme.setListView(id, dividerHeight);
    }

    public RecyclerView setRecyclerViewDialog(int id) {
        // This is a plain lookup with no theme styling.
        return dialog.findViewById(id);
    }

    public ImageView setImageDialog(int id) {
        return theme.setImageView(id);
    }

    public CheckBox setCheckBoxDialog(int id) {
        return compound(dialog.findViewById(id), theme.getTextColor());
    }

    public RadioButton setRadioButtonDialog(int id) {
        return compound(dialog.findViewById(id), theme.getTextColor());
    }

    public Switch setSwitchDialog(int id) {
        return compound(dialog.findViewById(id), theme.getTextColor());
    }

    public Switch setSwitchTitleDialog(int id) {
        return compound(dialog.findViewById(id), theme.getAccentColor());
    }

    /**
     * A null view passes through untouched; otherwise the text takes the given colour and the
     * check mark or thumb is always tinted with the accent colour.
     */
    private <T extends CompoundButton> T compound(T view, int textColor) {
        if (view != null) {
            view.setTextColor(textColor);
            view.setButtonTintList(ColorStateList.valueOf(theme.getAccentColor()));
        }
        return view;
    }

    public ProgressBar setProgress(int id, int drawableRes) {
        return theme.setProgressDrawable(id, drawableRes);
    }

    // ---------------------------------------------------------------- ready dialogs
    public void createDialog(int message1, String message2, int layout) {
        // message1 is a string resource id while message2 is ready text; an empty message2 hides
        // the second line entirely instead of leaving a blank row.
        Dialog current = buildDialog(layout, true);
        // The title is only styled; its text comes from the layout passed in.
        setTitleDialog(R.id.titleDialog);
        setTextDialog(R.id.textLine1).setText(message1);
        TextView textLine2 = setTextDialog(R.id.textLine2);
        textLine2.setText(message2);
        textLine2.setVisibility(message2.isEmpty() ? View.GONE : View.VISIBLE);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> current.dismiss());
    }

    public void dialogLicenseRequired() {
        // The dialog is not cancelable, so back does not close it; only the close button or the
        // benefits link does.
        Dialog current = buildDialog(R.layout.dialog_license_require, false);
        // These two calls only apply the theme; the messages come from the layout.
        setTextDialog(R.id.textMessage1);
        setTextDialog(R.id.textMessage2);
        // No rewarded video here: the callers have nothing to continue with after it
        setTextDialog(R.id.textWatchVideo).setVisibility(View.GONE);
        setTextAccent(R.id.textBenefits).setOnClickListener(v -> {
            // The dialog is dismissed before the licence screen starts, so it is not left showing
            // on the calling screen.
            current.dismiss();
            startActivity(new Intent(context, ActivityProLicense.class));
        });
        setButtonDialog(R.id.buttonClose).setOnClickListener(v -> current.dismiss());
    }

    /** Offered when the account (or accounts) has no categories. */
    public void dialogCreateCategories(String account) {
        Dialog current = buildDialog(R.layout.dialog_confirm, true);
        // The account name, or names, goes on its own line under the message.
        setTextDialog(R.id.textBody).setText(func.getstr(R.string.create_categories_message) + "\n" + account);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            current.dismiss();
            startActivity(new Intent(context, ActivityEditCategories.class));
        });
        setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> current.dismiss());
    }

    /** Explains a denied permission: 1001 camera, 1002 gallery (CapturePhotos request codes). */
    public void dialogPermission(int code) {
        // Any code other than CapturePhotos.REQUEST_CAMERA gets the storage message, and every
        // variant adds the same settings hint as the second line.
        createDialog(code == CapturePhotos.REQUEST_CAMERA ? R.string.permission_camera : R.string.permission_storage,
                func.getstr(R.string.permission_settings), R.layout.dialog_attention);
    }

    public void dialogAbout() {
        Dialog current = buildDialog(R.layout.dialog_information, true);
        TextView title = setTitleDialog(R.id.titleDialog);
        // Only the title is null-checked, because the dialog_information layout may lack one; the
        // text lines and the button are assumed present.
        if (title != null) title.setText(R.string.dialog_about);
        setTextDialog(R.id.textLine1).setText(func.getAppNameAndVersion());
        setTextDialog(R.id.textLine2).setText(R.string.about_text);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> current.dismiss());
    }

    private void startActivity(Intent intent) {
        // From an Activity, the slide-in transition is applied after starting. From any other
        // Context, FLAG_ACTIVITY_NEW_TASK is required for startActivity to succeed, and no
        // transition is possible.
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
