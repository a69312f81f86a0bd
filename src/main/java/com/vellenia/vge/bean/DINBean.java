/*
 * A plain holder of six text fields for one number: the raw number, a prefix, formatted and full
 * forms, a country code and a locale. Every field starts null.
 */
package com.vellenia.vge.bean;

public class DINBean {

	String number;
	String prefix;
	String formatted;
	String full;
	String countryCode;
	String locale;
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getFormatted() {
		return formatted;
	}
	public void setFormatted(String formatted) {
		this.formatted = formatted;
	}
	public String getFull() {
		return full;
	}
	public void setFull(String full) {
		this.full = full;
	}
	/**
	 * getCountryCode and setCountryCode read and write the countryCode field.
	 */
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	/**
	 * Locale has no setter, so it keeps its value of null unless a class in this package writes
	 * the package-private field directly.
	 */
	public String getLocale() {
		return locale;
	}
	
	
}
