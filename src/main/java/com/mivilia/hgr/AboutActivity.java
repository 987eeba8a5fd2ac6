/*
 * Shows a two-page swipeable gallery of fixed images with a dot indicator, plus the app's version
 * line. The pager listener moves the dots on each page change and tracks whether the user has come
 * to rest on the last page. A further drag from that resting point finishes the activity with
 * RESULT_OK, so swiping past the end works as a close gesture.
 */
package com.mivilia.hgr;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilia.hgr.widget.Dots;

public class AboutActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private Dots mDots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mDots = (Dots)findViewById(R.id.dots);
        // The dot count is fixed at two to match the two drawables handed to the adapter below, so
        // changing one needs the other changed too.
        mDots.setNumberOfDots(2);

        ImagesAdapter adapter = new ImagesAdapter(new int[]{R.drawable.about_1, R.drawable.about_2});

        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // selected holds the page last reported by onPageSelected; atTheEnd is true only after
            // the pager settles idle on the last index; called keeps close() from running more
            // than once.
            private int selected;
            private boolean atTheEnd;
            private boolean called;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // scroll when last page, interpret as close activity
                if (atTheEnd && position == selected && !called) {
                    // Example: resting on page 1 of 2, a new drag reports position 1 with a
                    // positive offset, which matches selected, so the activity closes. A drag back
                    // toward page 0 reports position 0 and only clears the flag.
                    close();
                    atTheEnd = false;
                    called = true;
                }
                else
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
                    // Compares against the pager's child view count minus one; with both pages
                    // held as children this is index 1, the last page.
                    if (selected == mViewPager.getChildCount() - 1)
                        atTheEnd = true;
                    else
                        atTheEnd = false;
                }
            }
        });

        TextView tvVersion = (TextView)findViewById(R.id.app_version);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The app_version string is a format pattern that receives versionName and then
            // versionCode as its two arguments.
            String version = String.format(getString(R.string.app_version),
                                            info.versionName, info.versionCode);
            tvVersion.setText(version);
        }
        catch(PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps the text from the layout.
            e.printStackTrace();
        }
    }

    private void close() {
        setResult(RESULT_OK);
        finish();
    }

    private class ImagesAdapter extends PagerAdapter {
        private int[] mIds;

        public ImagesAdapter(int[] ids) {
            mIds = ids;
        }

        @Override
        public int getCount() {
            return mIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView added to the container and returned as the page key,
            // which is why isViewFromObject compares by identity and destroyItem removes that same
            // object.
            ImageView image = new ImageView(AboutActivity.this);
            image.setScaleType(ImageView.ScaleType.MATRIX);     // use image as-is
            image.setImageResource(mIds[position]);
            container.addView(image);

            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }
}
