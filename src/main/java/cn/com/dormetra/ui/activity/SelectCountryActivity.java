/*
 * Lets the user pick a country from an alphabetical list and hands its code back to the calling
 * activity as "countryCode" with RESULT_OK before closing. initViews fills the list through
 * Country.fillCountryList, binds it to a CountryAdapter and links the side letter bar to a hint
 * TextView. initListeners then attaches the row-click and letter-touch listeners to those same
 * views, so it depends on initViews having run first. Touching a letter on the bar scrolls the
 * list to that letter's section.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.entity.Country;
import cn.com.dormetra.ui.layout.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.CountryAdapter;

public class SelectCountryActivity extends BaseActivity {

    private List<Country> countries = new ArrayList<>();

    private CountryAdapter countryAdapter;

    @Override
    public final int getLayoutResId() {
        return R.layout.select_country_activity;
    }

    ListView countryList;

    QuickAlphabeticBar alphabeticBar;

    TextView letterHintView;

    @Override
    public final void initViews() {
        Country.fillCountryList(countries);
        countryList = (ListView) findViewById(R.id.lv_country);
        countryAdapter = new CountryAdapter(countries, this);
        countryList.setAdapter(countryAdapter);
        alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar);
        letterHintView = (TextView) findViewById(R.id.letterHintView);
        alphabeticBar.setTextView(letterHintView);
    }

    @Override
    public final void initListeners(Activity activity) {
        countryList.setOnItemClickListener(itemClickListener);
        alphabeticBar.setOnTouchingLetterChangedListener(letterChangeListener);

    }

    private QuickAlphabeticBar.OnTouchingLetterChangedListener letterChangeListener = new QuickAlphabeticBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Section positions from the adapter do not count header rows, while setSelection
            // does, so the header count is added as an offset.
            int headerViewCount = countryList.getHeaderViewsCount();

            // "↑" goes to the very top, header rows included; "☆" goes to the first adapter row
            // just past the headers.
            if (s.equals("↑")) {
                countryList.setSelection(0);
            } else if (s.equals("☆")) {
                countryList.setSelection(headerViewCount);
            } else {
                // Only the first character is looked up; with one header, a section found at 12
                // for "C" gives setSelection(13).
                char letter = s.length() != 0 ? s.charAt(0) : 0;
                int position = countryAdapter.getSectionPosition(String.valueOf(letter));
                // -1 means the adapter has no section for that letter, and the list stays where it
                // is.
                if (position != -1) {
                    countryList.setSelection(position + headerViewCount);
                }
            }
        }


    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition takes the ListView position, header rows included, so no offset is
            // needed here.
            Country country = (Country) countryList.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.putExtra("countryCode", country.getCountryCode());
            // The result is set before finish so that the caller receives the chosen code.
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
