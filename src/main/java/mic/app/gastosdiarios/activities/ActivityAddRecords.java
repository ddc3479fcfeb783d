/*
 * Hosts three pages in a ViewPager (income, expense and transfer) kept in step with a TabLayout of
 * icon tabs and a toolbar save button. onCreate builds the theme, toolbar and tabs, links pager
 * and tabs in both directions, then opens the page saved under "pager_index", which defaults to
 * expense. Each tab selection tints its icon, stores the index, sets the title and rebinds the
 * save button to the OnSaveListener for that page. The matching listener must be set through
 * setSaveIncome, setSaveExpense or setSaveTransfer before save is pressed, since each field starts
 * null. The activity also answers the expense fragment's tooltip requests by anchoring a TapTarget
 * on the close button.
 */
package mic.app.gastosdiarios.activities;

import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.BannerManager;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * This will be used to add to register an Expense, an Income or a Transfer.
 */
public class ActivityAddRecords extends AppCompatActivity implements FragmentAddExpense.OnToolTipListener {

    /**
     * [FragmentAddIncome]. Add an Income.
     */
    public static final int FRAGMENT_ADD_INCOME = 0;

    /**
     * [FragmentAddExpense]. Add an Expense.
     */
    public static final int FRAGMENT_ADD_EXPENSE = 1;

    /**
     * [FragmentTransfer]. Transfer values between registers.
     */
    public static final int FRAGMENT_TRANSFER = 2;

    /**
     * Used by setTab on devices below Q; newTabWithIcon uses MODE_ATOP for the initial tint.
     */
    private static final PorterDuff.Mode MODE_IN = PorterDuff.Mode.SRC_IN;
    private static final PorterDuff.Mode MODE_ATOP = PorterDuff.Mode.SRC_ATOP;

    private Function func;
    private TextView textTitle;
    private TabLayout tabLayout;
    private Theme theme;
    private SharedPreferences preferences;
    private ViewPager viewPager;
    private ImageButton actionButtonSave, actionButtonClose;
    /**
     * One listener per page, looked up by the save button handler that updateTitle binds; null
     * until its setter is called.
     */
    public OnSaveListener saveIncome, saveExpense, saveTransfer;
    private BannerManager bannerManager;

    /**
     * Set the tints for the icons that will be placed in the [TabLayout].
     */
    private TabLayout.Tab newTabWithIcon(int resId) {
        Drawable drawable = ContextCompat.getDrawable(this, resId);
        // Each new icon starts in the unselected text colour; setTab switches it to the accent
        // colour on selection.
        drawable.setColorFilter(new PorterDuffColorFilter(theme.getTextColor(), MODE_ATOP));
        return tabLayout.newTab()
                .setIcon(drawable);
    }

    /**
     * On Click [ImageButton]. Close Current [ActivityAddRecords].
     */
    private void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * On [Button]. Ask the [FragmentAddIncome] to add an Income.
     */
    private void onSaveIncomeClick(View view) {
        saveIncome.save();
    }

    /**
     * On [Button]. Ask the [FragmentAddExpense] to add an Expense.
     */
    private void onSaveExpenseClick(View view) {
        saveExpense.save();
    }

    /**
     * On [Button]. Ask the [FragmentTransfer] to add a new Transference between 2 registers.
     */
    private void onSaveTransferClick(View view) {
        saveTransfer.save();
    }

    /**
     * Set tint for every Tab at [TabLayout].
     */
    private void setTab(TabLayout.Tab tab, boolean selected) {
        Drawable drawable = tab.getIcon();

        // Accent colour marks the selected tab, the text colour the others.
        int color = (selected ? theme.getAccentColor() : theme.getTextColor());

        if (drawable != null) {

            // From Q on, the BlendMode filter is used; older versions fall back to the PorterDuff
            // overload of setColorFilter.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
            } else {
                drawable.setColorFilter(color, MODE_IN);
            }
        }
    }

    /**
     * Set title to every [TabItem]. Set Add Save click listener to Pager Item.
     */
    private void updateTitle(int position) {
        // Moving the pager here keeps it on the chosen tab when the call comes from a tab
        // selection rather than a swipe.
        viewPager.setCurrentItem(position);

        // Saved on every selection so the next onCreate reopens the last page.
        preferences.edit().putInt("pager_index", position).apply();

        // Only positions 0 to 2 match a case; any other position leaves the title and the save
        // listener unchanged.
        switch(position) {
            case FRAGMENT_ADD_INCOME: // Add Income
                textTitle.setText(R.string.title_add_income);
                actionButtonSave.setOnClickListener(this::onSaveIncomeClick);
                break;
            case FRAGMENT_ADD_EXPENSE: // Expense
                textTitle.setText(R.string.title_add_expense);
                actionButtonSave.setOnClickListener(this::onSaveExpenseClick);
                break;
            case FRAGMENT_TRANSFER: // Transfer
                textTitle.setText(R.string.title_transfer);
                actionButtonSave.setOnClickListener(this::onSaveTransferClick);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade in and a slide out to the bottom.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_records);

        func = new Function(this);
        preferences = func.getSharedPreferences();
        bannerManager = new BannerManager(this);
        bannerManager.setBanner(R.string.id_banner_add_records);

        View layoutMain = findViewById(android.R.id.content);

        theme = new Theme(this, layoutMain);
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);

        textTitle = findViewById(R.id.textTitle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        theme.setLayoutMain(R.id.layoutMain);

        actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
        actionButtonClose = theme.setActionButton(R.id.actionButtonClose);

        actionButtonClose.setOnClickListener(this::onCloseClick);

        // A stored value of 1 (also the default) hides the save button; INVISIBLE keeps its space
        // in the toolbar. Any other value leaves it visible.
        if (preferences.getInt("button_save", 1) == 1) {
            actionButtonSave.setVisibility(View.INVISIBLE);
        }

        tabLayout = theme.setTabLayout(R.id.tabLayout);
        // The adapter creates the three fragments in the same order as the tabs added below and
        // the FRAGMENT_ constants.
        AdapterViewPager adapter = new AdapterViewPager(getSupportFragmentManager());

        tabLayout.addTab(newTabWithIcon(R.drawable.drawer_add_income));
        tabLayout.addTab(newTabWithIcon(R.drawable.drawer_add_expense));
        tabLayout.addTab(newTabWithIcon(R.drawable.drawer_transfer));

        viewPager = findViewById(R.id.viewPager);
        viewPager.setBackgroundResource(theme.getBackgroundResource());
        viewPager.setAdapter(adapter);
        // Swiping the pager selects the matching tab, and the tab listener below moves the pager
        // through updateTitle, so either side drives the other.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTab(tab, true);
                updateTitle(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTab(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Set index from Expense as default page position as default records.
        preferences = func.getSharedPreferences();
        // Expense is the page shown when no index has been saved yet.
        int index = preferences.getInt("pager_index", FRAGMENT_ADD_EXPENSE);

        // Quickfix invalid pager_index.
        if (index >= 3) {
            // A stored index of 3 or more falls back to expense; for example, 5 becomes 1.
            index = FRAGMENT_ADD_EXPENSE;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(index);

        // addTab already selected the first tab, so for index 0 select() only reaches the empty
        // onTabReselected. The explicit setTab and updateTitle calls below make sure the tint,
        // title and save listener are applied for every index.
        tab.select();

        setTab(tab, true);
        updateTitle(tab.getPosition());
    }

    @Override
    public void onDestroy() {
        // The banner is released before the activity's own teardown.
        bannerManager.setDestroy();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed so the fade and slide-out animation runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, mirroring
        // the lifecycle order.
        bannerManager.setPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.setResume();

        new SetAnalytics(this);
    }

    public void setSaveExpense(OnSaveListener saveExpense) {
        this.saveExpense = saveExpense;
    }

    /**
     * Allow to each [Fragment] add its own [OnSaveListener] listener.
     * @param saveIncome Listener
     */
    public void setSaveIncome(OnSaveListener saveIncome) {
        this.saveIncome = saveIncome;
    }

    /**
     * Allow to each [Fragment] add its own [OnSaveListener] listener.
     * @param saveTransfer Listener
     */
    public void setSaveTransfer(OnSaveListener saveTransfer) {
        this.saveTransfer = saveTransfer;
    }

    @Override
    public void show(TapTargetView.Listener listener, int step) {
        String title = "";
        String text = "";

        boolean cancelAble = false;

        switch (step) {
            case 1:
                title = func.getstr(R.string.tutor_add_expenses_title_05);
                text = func.getstr(R.string.tutor_add_expenses_text_05);
                break;
            case 2:
                title = func.getstr(R.string.tutor_add_expenses_title_06);
                text = func.getstr(R.string.tutor_add_expenses_text_06);
                cancelAble = true;
                break;
        }

        TapTarget target = TapTarget.forView(actionButtonClose, title, text)
                // All options below are optional
                .outerCircleColor(R.color.tourBackground)      // Specify a color for the outer circle
                .targetCircleColor(R.color.tourCircle)     // Specify a color for the target circle
                .textColor(R.color.tourTextColor)            // Specify a color for both the title and description text
                .cancelable(cancelAble)              // Specify if tapping outside the TapTarget should dismiss it
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .tintTarget(false);

        TapTargetView.showFor(this, target, listener);
    }

    /**
     * Holds a fixed list of three fragment instances built in the constructor. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state and
     * the others stay at started.
     */
    static class AdapterViewPager extends FragmentPagerAdapter {

        private final ArrayList<Fragment> listFragments = new ArrayList<>();

        @Override public int getCount() {
            return listFragments.size();
        }

        @NonNull
        @Override public Fragment getItem(int position) {
            // Returns the stored instance for the position, so the position must be between 0 and
            // 2.
            return listFragments.get(position);
        }

        private AdapterViewPager(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            listFragments.add(new FragmentAddIncome());
            listFragments.add(new FragmentAddExpense());
            listFragments.add(new FragmentTransfer());
        }
    }
}
