/*
 * Lets the user pick a country from a list, using a side alphabet bar to jump between sections,
 * and returns the choice to LoginActivity. setCountries must be called before initViews, because
 * initViews builds the CountryAdapter from that list. initViews also links the bar to its hint
 * TextView. onActivityViewCreated then attaches the listeners. A tap calls onCountrySelected on
 * the host activity, which is cast to LoginActivity, and then pops the fragment back stack.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.entity.Country;
import cn.com.dormetra.ui.activity.LoginActivity;
import cn.com.dormetra.ui.layout.QuickAlphabeticBar;

import java.util.List;

public final class CountryPickerFragment extends BaseFragment {

    ListView listView;
    QuickAlphabeticBar alphabeticBar;
    TextView letterHint;

    private CountryAdapter countryAdapter;
    private List<Country> countries;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_country_picker;
    }

    /**
     * The list is stored as given. Once initViews has built the adapter, a later call does not
     * change the list shown.
     */
    public final void setCountries(List countries) {
        this.countries = countries;
    }

    @Override
    public final void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.country_lv);
        countryAdapter = new CountryAdapter(countries, getActivity());
        listView.setAdapter(countryAdapter);

        alphabeticBar = (QuickAlphabeticBar) view.findViewById(R.id.fast_scroller);
        letterHint = (TextView) view.findViewById(R.id.fast_scroller_letter);
        alphabeticBar.setTextView(letterHint);
    }

    @Override
    public final void onActivityViewCreated(Activity activity, View view) {
        listView.setOnItemClickListener(itemClickListener);
        alphabeticBar.setOnTouchingLetterChangedListener(letterChangeListener);
    }

    private QuickAlphabeticBar.OnTouchingLetterChangedListener letterChangeListener = new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
        @Override
        public final void onTouchingLetterChanged(String letter) {
            // Adapter positions do not include header views, so each section jump adds
            // headerCount. For example, with one header and a section at adapter position 5,
            // setSelection(6) is called.
            int headerCount = listView.getHeaderViewsCount();
            // The first special symbol scrolls to the very top, headers included. The second
            // scrolls to the first row after the headers.
            if (letter.equals("\u2191")) {
                listView.setSelection(0);
            } else if(letter.equals("\u2606")) {
                listView.setSelection(headerCount);
            } else {
                // An empty letter becomes '\0' instead of making charAt(0) throw.
                char c = letter.length() != 0 ? letter.charAt(0) : '\0';

                int position = countryAdapter.getSectionPosition(String.valueOf(c));
                // A result of -1 means the adapter has no section for that letter, so the list
                // stays where it is.
                if (position != -1) {
                    listView.setSelection(position+headerCount);
                }
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The type check skips header rows and anything else that is not a Country.
            if (listView.getItemAtPosition(position) instanceof Country) {
                Country item = (Country) listView.getItemAtPosition(position);
                ((LoginActivity)getActivity()).onCountrySelected(item.getCountryCode(), item.getCountry());
                // After the choice reaches LoginActivity, popping the back stack returns to the
                // screen below.
                getActivity().getFragmentManager().popBackStack();
            }
        }
    };

}
