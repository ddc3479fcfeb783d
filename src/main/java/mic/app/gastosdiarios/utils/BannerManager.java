/*
 * Places an ad banner in the layoutBanner container of the host Activity and moves a floating
 * action button above it once an ad loads. setBanner rebuilds the AdMob banner on each call, and
 * hides the container for PRO users or while the "tour_add_expense" preference is set. Ad
 * listeners show or hide the container as loads succeed or fail. setPause, setResume and
 * setDestroy pass lifecycle calls to the current AdMob banner, while getItemBanner builds a
 * separate banner that the caller places. A Huawei banner path follows the same visibility rules.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;

import mic.app.gastosdiarios.R;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import mic.app.gastosdiarios.google.AdMob;

public class BannerManager {
    private static final String ADS = "ADVERTISING";
    /**
     * Must be an Activity whose layout contains R.id.layoutBanner, because banner setup casts it
     * and looks up the container there.
     */
    private final Context context;
    private final Function func;
    private AdView bannerAdMob;
    private BannerView bannerHuawei;
    private FrameLayout layoutBanner;
    private FloatingActionButton floatingActionButton;
    private final SharedPreferences preferences;

    public BannerManager(Context context) {
        this.context = context;
        func = new Function(context);
        preferences = func.getSharedPreferences();
    }

    /**
     * Returns 0 when no AdMob banner exists yet, which lets updateFloatingButton fall back to a
     * default margin.
     */
    private int getBannerHeight() {
        return bannerAdMob != null ? bannerAdMob.getHeight() : 0;
    }

    /**
     * The ad size comes from the container's current width and is set before loadAd. A
     * NullPointerException during setup is reported to Crashlytics and logged instead of
     * propagating.
     */
    private void loadBannerAdMob() {
        try {
            AdMob admob = new AdMob(context);
            AdSize adSize = admob.getBannerSize(layoutBanner.getWidth());
            bannerAdMob.setAdSize(adSize);
            MobileAds.setRequestConfiguration(admob.requestConfiguration());
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdMob.loadAd(adRequest);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(ADS, "Error: " + e.getMessage());
        }
    }

    /**
     * The container is emptied before the PRO or tour check, so a banner from an earlier call is
     * removed even when ads are now hidden.
     */
    private void setBannerAdMob(int idBanner) {
        boolean tourAddExpense = preferences.getBoolean("tour_add_expense", false);
        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);
        layoutBanner.removeAllViews();
        if (func.isPRO() || tourAddExpense) {
            showBanner(false);
            return;//exit here, if PRO or Tour!
        }
        // Any previous AdMob banner is destroyed before it is replaced.
        if (bannerAdMob != null) {
            bannerAdMob.destroy();
        }
        bannerAdMob = new AdView(context);
        bannerAdMob.setAdUnitId(func.getstr(idBanner));
        layoutBanner.addView(bannerAdMob);
        loadBannerAdMob();
        bannerAdMob.setAdListener(new AdListener() {
            // Requests a fresh ad into the same view when the opened ad is closed.
            @Override
            public void onAdClosed() {
                //Reload after click close AD!
                loadBannerAdMob();
            }

            // A failed load hides the whole container, so no empty banner space is left on screen.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(ADS, "AdMob - onAdFailedToLoad(): " + loadAdError.getMessage());
                showBanner(false);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            // The button is moved 250 ms later instead of at once, so the banner that was just
            // made visible has a measured height for getBannerHeight.
            @Override
            public void onAdLoaded() {
                Log.i(ADS, "AdMob - onAdLoaded()");
                showBanner(true);
                new Handler().postDelayed(this::refreshFloatingButton, 250);
            }

            private void refreshFloatingButton() {
                updateFloatingButton();
            }
        });
    }

    /**
     * Follows the same flow as setBannerAdMob but uses a Huawei BannerView of fixed 360x57 size.
     * Unlike the AdMob path, its onAdLoaded also requires the "show_ads" preference, which
     * defaults to true, before showing the container.
     */
    private void setBannerHuawei() {
        Log.i(ADS, "setBannerHuawei()");
        boolean tourAddExpense = preferences.getBoolean("tour_add_expense", false);
        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);
        layoutBanner.removeAllViews();
        if (func.isPRO() || tourAddExpense) {
            showBanner(false);
            return;//exit here, if PRO or Tour!
        }
        if (bannerHuawei != null) {
            layoutBanner.removeView(bannerHuawei);
            bannerHuawei.destroy();
        }
        bannerHuawei = new BannerView(context);
        bannerHuawei.setAdId("YOUR_HUAWEI_AD_ID");
        bannerHuawei.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
        bannerHuawei.setBackgroundResource(R.color.background);
        layoutBanner.addView(bannerHuawei);
        bannerHuawei.loadAd(new AdParam.Builder().build());
        bannerHuawei.setAdListener(new com.huawei.hms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                // Called when an ad is clicked.
                Log.i(ADS, "Huawei - onAdClicked()");
            }

            @Override
            public void onAdClosed() {
                // Called when an ad is closed.
                Log.i(ADS, "Huawei - onAdClosed");
                bannerHuawei.loadAd(new AdParam.Builder().build());//Reload
            }

            @Override
            public void onAdFailed(int errorCode) {
                // Called when an ad fails to be loaded.
                Log.i(ADS, "Huawei - onAdFailed(): " + errorCode);
                showBanner(false);
            }

            @Override
            public void onAdLeave() {
                // Called when an ad leaves an app.
                Log.i(ADS, "Huawei - onAdLeave()");
            }

            @Override
            public void onAdOpened() {
                // Called when an open ad is displayed.
                Log.i(ADS, "Huawei - onAdOpened()");
            }

            @Override
            public void onAdLoaded() {
                // Called when an ad is loaded successfully.
                Log.i(ADS, "Huawei - onAdLoaded()");
                if (preferences.getBoolean("show_ads", true)) {
                    showBanner(true);
                    new Handler().postDelayed(this::refreshFloatingButton, 250);
                }
            }

            private void refreshFloatingButton() {
                updateFloatingButton();
            }
        });
    }

    private void showBanner(boolean isVisible) {
        layoutBanner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Skipped on tablets in landscape or before a button is registered. The bottom margin is the
     * banner height plus the normal margin: for example, a 150 px banner and a 48 px margin give
     * 198 px. When both are 0, the button size is used instead.
     */
    private void updateFloatingButton() {
        if (!func.isTabletLandscape() && floatingActionButton != null) {
            int fabSize = context.getResources().getDimensionPixelSize(R.dimen.action_button_size);
            int fabMargin = context.getResources().getDimensionPixelSize(R.dimen.action_button_margin);
            int fabMarginBottom = getBannerHeight() + fabMargin;
            if (fabMarginBottom == 0) fabMarginBottom = fabSize;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fabSize, fabSize, Gravity.BOTTOM | Gravity.END);
            params.setMargins(fabMargin, fabMargin, fabMargin, fabMarginBottom);
            floatingActionButton.setLayoutParams(params);
        }
    }

    /**
     * Builds an inline adaptive banner 320 dp wide for the current orientation and starts loading
     * it. It is not attached or tracked here, so setPause, setResume and setDestroy do not reach
     * it.
     */
    public AdView getItemBanner() {
        AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, 320);
        AdView adView = new AdView(context);
        adView.setAdUnitId(func.getstr(R.string.id_banner_reports));
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * The completion callback is empty, so callers are not told when initialization finishes.
     */
    public void initializeAdMob() {
        // Initialize the Mobile Ads SDK.
        try {
            MobileAds.initialize(context, initializationStatus -> {
            });
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(ADS, "" + e);
        }
    }

    public void setBanner(int idBanner) {
        setBannerAdMob(idBanner);
    }

    public void setDestroy() {
        if (bannerAdMob != null) {
            bannerAdMob.destroy();
        }
    }

    public void setFloatingActionButton(FloatingActionButton floatingActionButton) {
        this.floatingActionButton = floatingActionButton;
    }

    public void setPause() {
        if (bannerAdMob != null) {
            bannerAdMob.pause();
        }
    }

    /**
     * layoutBanner is only assigned during banner setup, so setBanner must run before setResume.
     * For PRO users the container is hidden again after the banner resumes.
     */
    public void setResume() {
        if (bannerAdMob != null) {
            bannerAdMob.resume();
        }
        if (func.isPRO()) {
            layoutBanner.setVisibility(View.GONE);
        }
    }
}
