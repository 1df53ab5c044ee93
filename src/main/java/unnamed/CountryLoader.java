/*
 * Parses a raw text resource into Country objects, one per line of name and calling code.
 * openSource supplies the stream, and loadCountries consumes and closes it.
 */
package unnamed;

import android.content.Context;

import cn.com.dormetra.R;
import cn.com.dormetra.entity.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the calling-code table (res/raw/country_codes: UTF-8 lines "name,code"). Each entry is
 * registered by code through Country.setCountryNum.
 */
public final class CountryLoader {

    public static InputStream openSource(Context context) {
        return context.getResources().openRawResource(R.raw.country_codes);
    }

    /** Blank lines and lines starting with '#' are skipped; the stream is closed. */
    public static List<Country> loadCountries(InputStream in) {
        List<Country> countries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // The last comma splits the line, so a name that contains commas stays whole:
                // "Korea, Republic of,82" gives the name "Korea, Republic of" and the code 82.
                int comma = line.lastIndexOf(',');
                // Lines without any comma are skipped, like blank lines and comments.
                if (line.length() == 0 || line.startsWith("#") || comma < 0) {
                    continue;
                }
                Country country = new Country();
                country.setCountry(line.substring(0, comma).trim());
                country.setCountryNum(Integer.parseInt(line.substring(comma + 1).trim()));
                countries.add(country);
            }
        } catch (IOException e) {
            // A read error ends parsing, and the countries read so far are still returned.
            FileLogger.debugThrowable(e);
        }
        return countries;
    }
}
