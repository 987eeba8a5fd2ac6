/*
 * Shows three full-screen images in a ViewPager, with a dot indicator that follows the selected
 * page. The page-change listener keeps three flags between callbacks. onPageSelected records the
 * page. onPageScrollStateChanged arms atTheEnd when the pager comes to rest on the last page. The
 * first onPageScrolled after that either closes the screen or disarms the flag. The dots are sized
 * before the listener is added because move is called on each selection.
 */
package com.mivilia.hgr;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivilia.hgr.widget.Dots;

/**
 * Pages showing how the app works, with dots; swiping on past the last page closes it with
 * RESULT_OK, as AboutActivity does.
 */
public class HowItWorksActivity extends AppCompatActivity {

    private static final int[] PAGES = {R.drawable.how_it_works_1, R.drawable.how_it_works_2,
            R.drawable.how_it_works_3};

    private ViewPager mViewPager;
    private Dots mDots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mDots = (Dots) findViewById(R.id.dots);
        // Sized from PAGES, as getCount is, so the indicator and the adapter always have the same
        // number of pages.
        mDots.setNumberOfDots(PAGES.length);

        mViewPager.setAdapter(new ImagesAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0, the page the pager opens on.
            private int selected;
            private boolean atTheEnd;
            private boolean called;

            // A drag on the last page once it has settled there can't change the page, so the
            // position stays the selected one: that closes the screen, once.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (atTheEnd && position == selected && !called) {
                    called = true;
                    setResult(RESULT_OK);
                    finish();
                }
                // Any scroll that doesn't close the screen disarms it. A drag back from the last
                // page reports the page before it, e.g. position 1 of 0..2, so it doesn't match
                // selected. After that the pager must rest on the last page again before a drag
                // can close.
                atTheEnd = false;
            }

            @Override
            public void onPageSelected(int position) {
                mDots.move(position);
                selected = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // A rest on any earlier page clears the flag; with three pages, only selected
                    // == 2 arms it.
                    atTheEnd = selected == PAGES.length - 1;
                }
            }
        });
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the ImageView itself as the page's key, so an identity check
            // is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view for each page the pager asks for; position runs 0..PAGES.length - 1, as
            // getCount allows.
            ImageView image = new ImageView(HowItWorksActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(PAGES[position]);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with addView in instantiateItem, so pages the pager lets go of leave the
            // container.
            container.removeView((View) object);
        }
    }
}
