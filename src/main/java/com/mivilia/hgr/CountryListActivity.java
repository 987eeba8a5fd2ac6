/*
 * Shows a list of countries from a string-array resource, each with its flag and localized name;
 * tapping a row returns that country code to the caller. A boolean intent extra turns on events
 * mode, which adds a leading all-countries row and shows each country's event count. Outside
 * events mode the tap also saves the code to app preferences. The caller's current code arrives as
 * a string extra, and the inner adapter draws that row in green, reading the activity's mode flag
 * as it binds rows.
 */
package com.mivilia.hgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivilia.hgr.app.App;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.Country;
import com.mivilia.hgr.domain.Event;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CountryListActivity extends AppCompatActivity {
    /**
     * Intent extras: a boolean that turns on events mode, and a country code that is passed in as
     * the current choice and passed back as the picked one.
     */
    public static final String EXTRA_FOR_EVENTS = "extra_for_events";
    public static final String EXTRA_COUNTRY = "extra_country";
    /**
     * Request code callers can use when starting this activity for a result.
     */
    public static final int REQUEST_SELECT_COUNTRY = 0;

    /**
     * Read once in onCreate before the list is built; getCountryList and the adapter both branch
     * on it.
     */
    private boolean mForEvents = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        customizeActionBar();

        // Must be set before getCountryList runs, because that method adds the all-countries row
        // only when this flag is true.
        mForEvents = getIntent().getBooleanExtra(EXTRA_FOR_EVENTS, false);
        String selectedCountry = getIntent().getStringExtra(EXTRA_COUNTRY);
        ListView listView = (ListView) findViewById(R.id.country_list);

        // Kept final so the click listener indexes the same list the adapter shows; position maps
        // straight to an entry, so in events mode position 0 is the all-countries row.
        final ArrayList<Country> countries = getCountryList();
        CountryAdapter adapter = new CountryAdapter(this, countries);
        adapter.setSelectedCountry(selectedCountry);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = countries.get(position);
                // Only the general picker persists the choice; an events-mode pick is handed back
                // through the result alone.
                if (!mForEvents) {
                    AppPrefs.get(CountryListActivity.this).setSelectedCountry(country.getCode());
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_COUNTRY, country.getCode());
                // The caller reads the code from EXTRA_COUNTRY with RESULT_OK; leaving by the up
                // button sets no result, so the caller sees a cancel.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void customizeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_with_title);
            TextView tvTitle = (TextView) findViewById(R.id.action_bar_title);
            tvTitle.setText(R.string.title_activity_country_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ArrayList<Country> getCountryList() {

        // Each code doubles as a string resource name for its display name, so every code in the
        // array needs a matching string resource; getIdentifier returns 0 when none exists.
        String[] countryCodes = getResources().getStringArray(R.array.countris);
        ArrayList<Country> countries = new ArrayList<>();
        // The synthetic row uses the code "all_countries", the same value the adapter falls back
        // to when no country was passed in, and its count is the total number of events.
        if (mForEvents) {
            countries.add(new Country(getString(R.string.all_countries), "all_countries", App.getEvents().length));
        }
        for (String code : countryCodes) {
            int nameId = getResources().getIdentifier(code, "string", getPackageName());
            countries.add(new Country(getString(nameId), code, getCountryEventCount(code)));
        }
        return countries;
    }

    /**
     * Counts events whose club country equals the code ignoring case, so a code "france" matches a
     * club country "France"; the hongkong code is also matched against a differently spelled club
     * country. A null code skips every event and gives 0.
     */
    private int getCountryEventCount(String country) {
        int count = 0;
        Event[] events = App.getEvents();
        for (Event event : events) {
            if (country == null) {
                continue;
            }
            if (country.equalsIgnoreCase(event.getClub().getCountry())) {
                count++;
            } else if (country.equals("hongkong") && event.getClub().getCountry().equals("Hong Kong SAR")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Binds each Country to a country_list_item row; the highlight compares row codes with
     * mSelectedCountry, so setSelectedCountry must run before the list is drawn.
     */
    private class CountryAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<Country> mCountries;
        private String mSelectedCountry;

        public CountryAdapter(Context c, ArrayList<Country> countries) {
            mContext = c;
            if (countries != null) {
                mCountries = countries;
            }else {
                mCountries = new ArrayList<>();
            }
        }

        public int getCount() {
            return mCountries.size();
        }

        public Object getItem(int position) {
            return mCountries.get(position);
        }

        /**
         * Every row reports id 0; the click listener works from position only.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so text color and the upcoming-events label are set again on
            // every bind instead of relying on the inflated defaults.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.country_list_item, parent, false);
            }
            ImageView flag = (ImageView)convertView.findViewById(R.id.country_flag);
            TextView name = (TextView)convertView.findViewById(R.id.country_name);

            Country country = mCountries.get(position);
            flag.setImageResource(getFlag(country.getCode()));
            name.setText(country.getName());

            int color;
            if (mSelectedCountry.equals(country.getCode())) {
                color = getResources().getColor(R.color.text_green);
            } else {
                color = getResources().getColor(R.color.text_white);
            }
            name.setTextColor(color);

            // In events mode the count shows on every row but the upcoming-events label only on
            // the selected one; otherwise the whole count block is hidden.
            if (mForEvents) {
                TextView tvCount = (TextView)convertView.findViewById(R.id.count);
                tvCount.setText(String.valueOf(country.getEvents()));
                tvCount.setTextColor(color);

                TextView tvUpcomingEvents = (TextView)convertView.findViewById(R.id.upcoming_events);
                tvUpcomingEvents.setTextColor(color);

                convertView.findViewById(R.id.upcoming_events).setVisibility(
                        mSelectedCountry.equals(country.getCode()) ? View.VISIBLE : View.GONE);

            }else {
                convertView.findViewById(R.id.upcoming_events_block).setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * A null code falls back to the all-countries row's code, so when the caller passes no
         * choice that row is highlighted in events mode.
         */
        public void setSelectedCountry(String code) {
            if (code != null) {
                mSelectedCountry = code;
            }else {
                mSelectedCountry = "all_countries";
            }
        }

        /**
         * Builds a drawable name from the code, so code "xy" looks up country_xy; a missing
         * drawable gives 0.
         */
        public int getFlag(String code) {
            return getResources().getIdentifier("country_" + code, "drawable", getPackageName());
        }

    }
}
