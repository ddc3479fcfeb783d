/*
 * Styles views from one theme name read from preferences at construction. The name becomes an
 * index into parallel tables: THEMES, PRIMARY and ACCENT must keep the same 16 entries in the same
 * order, and FLOATING_BUTTON's 8 entries serve light and dark alike through index % 8. Getters
 * named Color return colour ints, while getters named Resource return resource ids for
 * setBackgroundResource; using one in place of the other gives wrong colours. Every view setter
 * does nothing and returns null when the root or the id is missing. setNewTheme changes this
 * instance and saves it, but does not restyle views styled before.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios.R;

/**
 * Styles the views under a root for the colour theme saved in "color_app". Each setX(id) finds
 * the view under the root (null when it is not there), styles it and returns it.
 */
public class Theme {

    /**
     * Position is the index used by every table: light themes are 0 to 7 and dark themes 8 to 15,
     * each dark entry having the same hue as the light entry eight places before it.
     */
    private static final List<String> THEMES = Arrays.asList(
            "light_black", "light_blue", "light_green", "light_pink", "light_purple", "light_red", "light_white", "light_yellow",
            "dark_black", "dark_blue", "dark_green", "dark_pink", "dark_purple", "dark_red", "dark_white", "dark_yellow");
    private static final int[] PRIMARY = {
            R.color.theme_light_black, R.color.theme_light_blue, R.color.theme_light_green, R.color.theme_light_pink,
            R.color.theme_light_purple, R.color.theme_light_red, R.color.theme_light_white, R.color.theme_light_yellow,
            R.color.theme_dark_black, R.color.theme_dark_blue, R.color.theme_dark_green, R.color.theme_dark_pink,
            R.color.theme_dark_purple, R.color.theme_dark_red, R.color.theme_dark_white, R.color.theme_dark_yellow};
    private static final int[] ACCENT = {
            R.color.theme_accent_light_black, R.color.theme_accent_light_blue, R.color.theme_accent_light_green, R.color.theme_accent_light_pink,
            R.color.theme_accent_light_purple, R.color.theme_accent_light_red, R.color.theme_accent_light_white, R.color.theme_accent_light_yellow,
            R.color.theme_accent_dark_black, R.color.theme_accent_dark_blue, R.color.theme_accent_dark_green, R.color.theme_accent_dark_pink,
            R.color.theme_accent_dark_purple, R.color.theme_accent_dark_red, R.color.theme_accent_dark_white, R.color.theme_accent_dark_yellow};
    private static final int[] FLOATING_BUTTON = {
            R.drawable.theme_fab_black, R.drawable.theme_fab_blue, R.drawable.theme_fab_green, R.drawable.theme_fab_pink,
            R.drawable.theme_fab_purple, R.drawable.theme_fab_red, R.drawable.theme_fab_white, R.drawable.theme_fab_yellow};
    // Light primaries on which text must be black (the same as the check marks in FragmentSettings)
    private static final List<String> BLACK_TEXT_ON_PRIMARY = Arrays.asList(
            "light_pink", "light_white", "light_yellow", "dark_white", "dark_yellow");

    /**
     * Always holds a name from THEMES after load, even when the saved value was not one of them.
     */
    public String color;
    private final Context context;
    private final View root;
    private int index;
    private boolean dark;

    public Theme(Context context, View root) {
        this.context = context;
        this.root = root;
        load(new Function(context).getSharedPreferences().getString("color_app", "light_black"));
    }

    private void load(String name) {
        // An unknown name gives indexOf -1, so it falls back to index 0, light_black.
        index = Math.max(0, THEMES.indexOf(name));
        color = THEMES.get(index);
        dark = color.startsWith("dark_");
    }

    public void setNewTheme(String name) {
        load(name);
        // Saves the name as loaded, so an unknown name is stored as "light_black".
        new Function(context).getSharedPreferences().edit().putString("color_app", color).apply();
    }

    public boolean isDark() {
        return dark;
    }

    // ---------------------------------------------------------------- colours
    private int col(int res) {
        // Resolves a colour resource id into a colour int through the context's theme.
        return ContextCompat.getColor(context, res);
    }

    /**
     * The parameter named dark shadows the field; this.dark is the loaded theme.
     */
    private int pick(int light, int dark) {
        return this.dark ? dark : light;
    }

    public int getTextColor() {
        return col(pick(R.color.theme_text_light, R.color.theme_text_dark));
    }

    public int getEditTextColor() {
        return col(pick(R.color.theme_strong_text_light, R.color.theme_strong_text_dark));
    }

    public int getRowTextColor() {
        return getEditTextColor();
    }

    public int getRowTextDiscreteColor() {
        return col(pick(R.color.theme_discrete_text_light, R.color.theme_discrete_text_dark));
    }

    public int getAccentColor() {
        return col(ACCENT[index]);
    }

    public int getCardviewBackgroundColor() {
        return col(pick(R.color.theme_card_light, R.color.theme_card_dark));
    }

    public int getCardviewTitleColor() {
        return getAccentColor();
    }

    public int getCardviewTextColor() {
        return getEditTextColor();
    }

    public int getCellSundayTextColor() {
        return col(pick(R.color.theme_sunday_text_light, R.color.theme_sunday_text_dark));
    }

    public int getToolbarTextColor() {
        // Primaries named in BLACK_TEXT_ON_PRIMARY get the light themes' strong text colour and
        // all others the dark themes' one, whatever the light or dark mode.
        return col(BLACK_TEXT_ON_PRIMARY.contains(color) ? R.color.theme_strong_text_light : R.color.theme_strong_text_dark);
    }

    public int getButtonTextColor() {
        // Buttons use the same primary background as the toolbar, so they take the same text
        // colour.
        return getToolbarTextColor();
    }

    // ---------------------------------------------------------------- resources (for setBackgroundResource)
    public int getBackgroundResource() {
        // Returns an id, not a colour. setListView passes it through col when it needs a colour
        // int.
        return pick(R.color.theme_background_light, R.color.theme_background_dark);
    }

    public int getDrawerBackgroundResource() {
        return pick(R.color.theme_drawer_light, R.color.theme_drawer_dark);
    }

    public int getToolbarBackgroundResource() {
        // The button getters below also return this primary colour id, so buttons and toolbar
        // always match.
        return PRIMARY[index];
    }

    public int getButtonResource() {
        return PRIMARY[index];
    }

    public int getButtonFilledResource() {
        return PRIMARY[index];
    }

    public int getButtonBorderResource() {
        return pick(R.drawable.theme_button_border_light, R.drawable.theme_button_border_dark);
    }

    public int getRowBackgroundResource() {
        return pick(R.color.theme_row_light, R.color.theme_row_dark);
    }

    public int getCellNormalResource() {
        return getRowBackgroundResource();
    }

    public int getCellSundayResource() {
        return pick(R.color.theme_cell_sunday_light, R.color.theme_cell_sunday_dark);
    }

    public int getFloatingButtonBackgroundDrawable() {
        // For example, dark_blue is index 9, and 9 % 8 = 1 gives theme_fab_blue.
        return FLOATING_BUTTON[index % 8];
    }

    public Drawable getNavigationDrawable() {
        // The back arrow from the appcompat library, tinted to match the toolbar text.
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.abc_ic_ab_back_material);
        if (drawable != null) {
            // mutate gives this drawable its own state, so the colour filter does not change other
            // users of the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(getToolbarTextColor(), PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    public void changeDrawableColor(ImageView imageView, int color) {
        if (imageView != null) imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setProgressBudget(TextView text, ProgressBar bar, double amount, double budget) {
        // With no budget, any spending counts as 100 percent. For example, 450 of 500 is 90
        // (warning colour), and 600 of 500 is 120 (exceeded colour, with the bar capped at 100).
        double percent = budget > 0 ? amount * 100d / budget : (amount > 0 ? 100d : 0d);
        int colorRes = percent > 100 ? R.color.theme_budget_exceeded
                : percent >= 80 ? R.color.theme_budget_warning : R.color.theme_budget_normal;
        bar.setMax(100);
        bar.setProgress((int) Math.min(100, Math.round(percent)));
        bar.setProgressTintList(ColorStateList.valueOf(col(colorRes)));
        text.setTextColor(col(colorRes));
    }

    // ---------------------------------------------------------------- views
    private <T extends View> T find(int id) {
        // With no root every setter below returns null without styling anything.
        return root == null ? null : root.findViewById(id);
    }

    private TextView text(TextView view, int color) {
        if (view != null) view.setTextColor(color);
        return view;
    }

    /**
     * Generic so that a styled view comes back with its own type, letting setters chain
     * background, text and tint.
     */
    private <T extends View> T background(T view, int resource) {
        if (view != null) view.setBackgroundResource(resource);
        return view;
    }

    private <T extends ImageView> T tint(T view, int color) {
        changeDrawableColor(view, color);
        return view;
    }

    public TextView setTextView(int id) {
        return text(find(id), getTextColor());
    }

    public TextView setSpinner(int id) {
        return text(find(id), getTextColor());
    }

    public TextView setRowText(int id) {
        return text(find(id), getRowTextColor());
    }

    public TextView setRowTextDiscrete(int id) {
        return text(find(id), getRowTextDiscreteColor());
    }

    public TextView setHeaderText(int id) {
        return text(find(id), getAccentColor());
    }

    public TextView setTotalText(int id) {
        return text(find(id), getAccentColor());
    }

    public TextView setTitleDialog(int id) {
        return text(find(id), getAccentColor());
    }

    public TextView setTextDrawer(int id) {
        return text(find(id), getEditTextColor());
    }

    public TextView setCellSunday(int id) {
        return text(find(id), getCellSundayTextColor());
    }

    public TextView setCalculatorTextResult(int id) {
        return text(find(id), getAccentColor());
    }

    /**
     * These two overloads look the view up under the given parent or dialog instead of the root,
     * for views outside it.
     */
    public TextView setSelector(View parent, int id) {
        return text(parent.findViewById(id), getTextColor());
    }

    public TextView setSelector(Dialog dialog, int id) {
        return text(dialog.findViewById(id), getTextColor());
    }

    public Switch setSwitch(int id) {
        // Switch is a TextView, so text colours its label.
        Switch view = find(id);
        text(view, getTextColor());
        return view;
    }

    public EditText setEditText(int id) {
        EditText view = find(id);
        if (view != null) {
            view.setTextColor(getEditTextColor());
            // The hint takes the discrete colour, so it stays fainter than the typed text.
            view.setHintTextColor(getRowTextDiscreteColor());
        }
        return view;
    }

    public Button setButton(int id) {
        // The background is the primary colour, and the text colour is picked to be readable on
        // it.
        Button view = background(find(id), getButtonResource());
        text(view, getButtonTextColor());
        return view;
    }

    public Button setButtonSave(int id) {
        // Save buttons and operator buttons are styled the same as any button.
        return setButton(id);
    }

    public Button setCalculatorButtonNumber(int id) {
        Button view = background(find(id), getRowBackgroundResource());
        text(view, getEditTextColor());
        return view;
    }

    public Button setCalculatorButtonOperator(int id) {
        return setButton(id);
    }

    public ImageView setImageView(int id) {
        return tint(find(id), getTextColor());
    }

    public ImageView setCalculatorImageDelete(int id) {
        return tint(find(id), getTextColor());
    }

    public ImageButton setImageButton(int id) {
        return tint(find(id), getTextColor());
    }

    public ImageButton setImageButtonCell(int id) {
        return tint(background(find(id), getCellNormalResource()), getTextColor());
    }

    public ImageButton setImageButtonToolbar(int id) {
        // Resource 0 removes the background, so the toolbar colour shows through behind the icon.
        return tint(background(find(id), 0), getTextColor());
    }

    public ImageButton setActionButton(int id) {
        // Tinted with the toolbar text colour rather than the body text colour, so it stays
        // readable on the primary background.
        return tint(background(find(id), 0), getToolbarTextColor());
    }

    public Toolbar setToolbar(int id) {
        Toolbar view = background(find(id), getToolbarBackgroundResource());
        if (view != null) view.setTitleTextColor(getToolbarTextColor());
        return view;
    }

    public TabLayout setTabLayout(int id) {
        TabLayout view = background(find(id), getToolbarBackgroundResource());
        if (view != null) {
            // Selected and unselected tabs share one colour; only the indicator marks the
            // selection.
            view.setTabTextColors(getToolbarTextColor(), getToolbarTextColor());
            view.setSelectedTabIndicatorColor(getToolbarTextColor());
        }
        return view;
    }

    public CardView setCardView(int id) {
        CardView view = find(id);
        if (view != null) view.setCardBackgroundColor(getCardviewBackgroundColor());
        return view;
    }

    public ListView setListView(int id) {
        return setListView(id, 0);
    }

    /** A divider of the given height in dp in the background colour; 0 keeps a one pixel line. */
    public ListView setListView(int id, int dividerHeight) {
        // Styles the list background and its row divider.
        ListView view = background(find(id), getBackgroundResource());
        if (view != null) {
            // A height above 0 makes a gap in the background colour, for example 8 gives an 8dp
            // gap. 0 gives a one-pixel line in the discrete text colour.
            int dividerColor = dividerHeight > 0 ? col(getBackgroundResource()) : getRowTextDiscreteColor();
            view.setDivider(new ColorDrawable(dividerColor));
            view.setDividerHeight(dividerHeight > 0 ? dp(dividerHeight) : 1);
        }
        return view;
    }

    public ListView setListDrawer(int id) {
        ListView view = background(find(id), getDrawerBackgroundResource());
        // The drawer list gets no divider at all.
        if (view != null) view.setDivider(null);
        return view;
    }

    public ProgressBar setProgressDrawable(int id, int drawableRes) {
        ProgressBar view = find(id);
        if (view != null) view.setProgressDrawable(ContextCompat.getDrawable(context, drawableRes));
        return view;
    }

    public LinearLayout setRowLayout(int id) {
        return background(find(id), getRowBackgroundResource());
    }

    public RelativeLayout setRowRelativeLayout(int id) {
        return background(find(id), getRowBackgroundResource());
    }

    public FrameLayout setRowFrameLayout(int id) {
        return background(find(id), getRowBackgroundResource());
    }

    public void setLayoutMain(int id) {
        background(find(id), getBackgroundResource());
    }

    public void setRelativeLayoutMain(int id) {
        background(find(id), getBackgroundResource());
    }

    public void setScrollMain(int id) {
        background(find(id), getBackgroundResource());
    }

    public void setDialogLayout(int id) {
        background(find(id), getBackgroundResource());
    }

    public void setLayoutLine(int id) {
        // A colour resource id used directly as a background resource.
        background(find(id), pick(R.color.theme_discrete_text_light, R.color.theme_discrete_text_dark));
    }

    private int dp(int value) {
        // For example, a density of 2.0 turns 8dp into 16 pixels, rounded to the nearest pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
