/*
 * Represents a country name with a numeric code, sortable by the pinyin of its name. It also keeps
 * a static registry keyed by that code: each call to setCountryNum adds the instance to it, and
 * the static lookups read from it.
 */
package cn.com.dormetra.entity;

import java.util.HashMap;
import java.util.List;

import unnamed.PinyinUtils;

public class Country implements Comparable
{
	private String country;
	private String pinyin;
	private int countryCode;
	private static HashMap<Integer, Country> countryMap = new HashMap<Integer, Country>();

	@Override
	public int compareTo(Object another) {
		Country country = (Country) another;
		
		// A null argument returns -1, so this country sorts before null.
		return (country == null) ? -1 : pinyin.compareTo(country.pinyin);
	}
	public Country() {
		super();
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
        this.pinyin = PinyinUtils.toPinyin(this.country);
	}
	
	public int getCountryCode() {
		return countryCode;
	}
	public void setCountryNum(int num)
	{
		this.countryCode = num;
		// The map is static and shared, so a repeated number replaces the earlier country.
		countryMap.put(num, this);
	}
	final public Character getFirstPinyinChar()
	{
		if (pinyin == null || pinyin.length() == 0)
			return '#';
		
		char ch = Character.toUpperCase(pinyin.charAt(0));
		// A first letter outside A–Z is grouped under '#'.
		if (ch < 'A' || ch > 'Z')
			ch = '#';
		return ch;
	}
	
	@Override
	public String toString() {
		return country + " " + countryCode;
	}

	static public Country findByCountryNum(String num)
	{
		// If the text cannot be parsed as an integer (for example "abc" or null), lookup falls
		// back to code 86.
		int countryNum = 86;
		try
		{
			countryNum = Integer.valueOf(num);
		}
		catch (Exception e)
		{
		}
		
		return countryMap.get(countryNum);
	}
	
	static public String getCountryNameByNum(String num)
	{
		int countryNum = 86;
		try
		{
			countryNum = Integer.valueOf(num);
		}
		catch (Exception e)
		{
		}
	
		return getCountryNameByCode(countryNum);
	}
	
	static public String getCountryNameByCode(int code)
	{
		Country country = countryMap.get(code);
		// An unknown code gives an empty string, never null.
		return (country == null) ? "" : country.getCountry();
	}
	
	static public void fillCountryList(List<Country> countryList)
	{
		// The list is cleared first and then filled in HashMap order, which is not sorted.
		countryList.clear();
		countryList.addAll(countryMap.values());
	}
}
