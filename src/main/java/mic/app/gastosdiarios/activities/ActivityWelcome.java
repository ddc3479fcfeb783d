/*
 * Runs a three-page swipeable introduction. onCreate wires a ViewPager to an AdapterWelcome built
 * from the three intro fragments, in the order returned by getFragments. A page-change listener
 * then keeps two images in step with the current page: the page-indicator dots and a continue
 * button. Tapping the continue button moves one page forward. The back key moves one page back,
 * and only on the first page does it fall through to the normal back behaviour.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterWelcome;
import mic.app.gastosdiarios.fragments.FragmentIntro01;
import mic.app.gastosdiarios.fragments.FragmentIntro02;
import mic.app.gastosdiarios.fragments.FragmentIntro03;

public class ActivityWelcome extends AppCompatActivity {
    private ViewPager viewPager;
    private ImageView imagePoints, imageContinue;

    /**
     * A fresh list is built on each call, and the order added here is the order of the pages:
     * intro 01 is page 0, intro 03 is page 2.
     */
    private List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new FragmentIntro01());
        fragments.add(new FragmentIntro02());
        fragments.add(new FragmentIntro03());
        return fragments;
    }

    /**
     * Asks for the next page with smooth scrolling. ViewPager clamps the index to the last page,
     * and the continue button is hidden on page 2 anyway, so this never moves past the end.
     */
    private void goToNextPage(View view) {
        int currentPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPage + 1, true);
    }

    @Override
    public void onBackPressed() {
        // From page 0 the activity handles back as usual. From page 2, for example, back goes to
        // page 1 instead of leaving.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        AdapterWelcome adapterWelcome = new AdapterWelcome(getSupportFragmentManager(), getFragments());
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapterWelcome);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                imageContinue.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        imageContinue.setImageResource(R.drawable.continue_blue);
                        imagePoints.setImageResource(R.drawable.points_01);
                        break;
                    case 1:
                        imageContinue.setImageResource(R.drawable.continue_blue);
                        imagePoints.setImageResource(R.drawable.points_02);
                        break;
                    default:
                        imageContinue.setVisibility(View.GONE);
                        imagePoints.setImageResource(R.drawable.points_03);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        imageContinue = findViewById(R.id.imageContinue);
        // Sets the arrow for the first page here, since onPageSelected is not called just for the
        // initial page.
        imageContinue.setImageResource(R.drawable.continue_blue);
        imageContinue.setOnClickListener(this::goToNextPage);
        imagePoints = findViewById(R.id.imagePoints);
    }
}
