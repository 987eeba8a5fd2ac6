/*
 * Pages through hot spots passed in as a JSON array, one HotSpotFragment per page, with a position
 * indicator. The share button saves the current page's image as a JPEG in a subfolder of the
 * public Pictures directory and then offers a share dialog for that file. The pager adapter builds
 * fragments from the parsed array. The share button finds the visible fragment by the tag
 * FragmentPagerAdapter gives it, so both depend on the pager's view id and current item.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivilia.hgr.app.Constants;
import com.mivilia.hgr.domain.HotSpot;
import com.mivilia.hgr.fragment.HotSpotFragment;
import com.mivilia.hgr.fragment.ShareDialogFragment;
import com.mivilia.hgr.util.TimeUtils;
import com.mivilia.hgr.widget.ShareOptionView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DataSelfieSpotsActivity extends AppCompatActivity {

    private HotSpotFragment currentPage;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_selfie_spots);
        customizeActionBar();

        final TextView indicator = (TextView) findViewById(R.id.page_indicator);

        // Without the JSON extra the pager gets no adapter and the indicator is never set, though
        // the share button is still wired.
        String json = getIntent().getStringExtra(Constants.EXTRA_HOTSPOTS);
        final HotSpot[] spots;
        final int selected = getIntent().getIntExtra(Constants.EXTRA_SELECTED, 0);


        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        if (json != null) {
            // Gson parses the extra straight into an array, and its length drives both the
            // adapter's page count and the indicator's total.
            spots = new Gson().fromJson(json, HotSpot[].class);

            mViewPager.setAdapter(new HotSpotAdapter(getSupportFragmentManager(), spots, selected));
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Positions are 0-based, so page index 2 of 5 shows as 3/5.
                    indicator.setText((position + 1) + "/" + spots.length);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            mViewPager.setCurrentItem(selected);
            // Selecting page 0 on a fresh pager does not fire onPageSelected because it is already
            // the current item, so the indicator is set here; for any other index the listener
            // sets it.
            if (selected == 0) {
                indicator.setText("1/" + spots.length);
            }

        }

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FragmentPagerAdapter tags each fragment as android:switcher:<pager
                // id>:<position>, so this finds the fragment on the current page, or null if it
                // was never added.
                HotSpotFragment fragment = (HotSpotFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + mViewPager.getCurrentItem());
                Bitmap image = null;
                // A fragment whose view is gone has no image to give, so nothing is saved or
                // shared.
                if (fragment != null && fragment.getView() != null) {
                    image = fragment.getImage();
                }
                if (image != null) {
                    // The name comes from the current time, so each press writes a new file rather
                    // than overwriting the last one.
                    String filename = TimeUtils.convertDateToFilenameString(new Date()) + ".jpg";
                    File pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Heineken");
                    // If the folder cannot be made, opening the file below throws and the catch
                    // block handles it.
                    if (!pictureFolder.exists() || !pictureFolder.isDirectory()) {
                        pictureFolder.mkdir();
                    }

                    final File imageFile = new File(pictureFolder, filename);

                    try {
                        imageFile.createNewFile();
                        FileOutputStream output = new FileOutputStream(imageFile, false);
                        Bitmap finalBitmap = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);

                        // Written as JPEG at quality 95 out of 100.
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);

                        output.flush();
                        output.close();


                    } catch (Exception e) {
                        // The stack trace is the only report of a failed write; no message reaches
                        // the user.
                        e.printStackTrace();
                        imageFile.delete();
                    }

                    // A failed write deletes the file, so sharing is offered only for a written
                    // one.
                    if (imageFile.exists()) {
                        final ShareDialogFragment shareFragment = ShareDialogFragment.newInstance();
                        // Both callbacks pass the saved file's path, one to share through the
                        // chosen option and the other to the dialog's orb send.
                        shareFragment.setOnSelectListener(new ShareDialogFragment.OnSelectListener() {
                            @Override
                            public void onSelect(ShareOptionView.Option option) {
                                shareFragment.shareTo(imageFile.getPath(), option);
                            }

                            @Override
                            public void onSelectOrb() {
                                shareFragment.sendToOrb(imageFile.getPath());
                            }
                        });

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        shareFragment.show(ft, "share_dialog");
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class HotSpotAdapter extends FragmentPagerAdapter {
        private HotSpot[] hotSpots;
        private int selected;

        /**
         * Pages come one per hot spot, in array order.
         */
        public HotSpotAdapter(FragmentManager fm, HotSpot[] spots, int selected) {
            super(fm);
            this.hotSpots = spots;
            this.selected = selected;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls this only when a position's fragment is not already in the fragment
            // manager, so each position's fragment is normally created once.
            return HotSpotFragment.newInstance(hotSpots[position]);
        }

        @Override
        public int getCount() {
            return hotSpots.length;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the up arrow with a cross icon; unlike the other screens, no title text is set on
     * the custom view.
     */
    private void customizeActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.navigation_cross);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
        }
    }
}
