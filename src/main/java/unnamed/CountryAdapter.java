/*
 * Lists countries for picking one, ordered by Country's natural ordering, with a letter header on
 * the first row of each letter group. getSectionPosition maps an index letter to a row so that a
 * list can jump to that group. Headers are decided by comparing each row with the row above, so
 * rows sharing a first letter must be adjacent for each letter to get one header.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.entity.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Countries sorted by pinyin, one row each (name and "+code"). The first row of each pinyin
 * letter shows that letter as a header.
 */
public class CountryAdapter extends BaseAdapter {
    private final List<Country> countries;
    private final Context context;

    public CountryAdapter(List<Country> countries, Context context) {
        // The copy leaves the caller's list unsorted and keeps the adapter unaffected by later
        // changes to it.
        this.countries = new ArrayList<>(countries);
        Collections.sort(this.countries);
        this.context = context;
    }

    /** Position of the first country whose pinyin starts with the letter, or -1. */
    public int getSectionPosition(String letter) {
        // This is a linear scan: for letter "B" it returns the index of the first row whose first
        // pinyin char is 'B', and -1 if there is none.
        for (int i = 0; i < countries.size(); i++) {
            if (String.valueOf(countries.get(i).getFirstPinyinChar()).equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false);
        }
        Country country = countries.get(position);
        TextView letterView = (TextView) convertView.findViewById(R.id.country_letter);
        Character letter = country.getFirstPinyinChar();
        // Row 0 always shows its letter, and a later row shows it only when it differs from the
        // previous row's letter; for example, letters A, A, B put headers on rows 0 and 2.
        if (position == 0 || !letter.equals(countries.get(position - 1).getFirstPinyinChar())) {
            letterView.setText(String.valueOf(letter));
            letterView.setVisibility(View.VISIBLE);
        } else {
            letterView.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.country_name)).setText(country.getCountry());
        ((TextView) convertView.findViewById(R.id.country_code)).setText("+" + country.getCountryCode());
        return convertView;
    }
}
