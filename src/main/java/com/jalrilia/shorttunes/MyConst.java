/*
 * Names shared by the activities that implement this interface: the SharedPreferences file, its
 * keys and the ad SDK identifiers.
 */
package com.jalrilia.shorttunes;

public interface MyConst {
	public static final String PREF_NAME = "shorttunes";
	public static final String PREF_VERSION = "shorttunesversion";
	public static final String PREF_COUNTRY = "country";
	public static final String PREF_GENRE = "genre";
	/**
	 * ArtistSearch derives its search country from this index, while MainActivity seeds it
	 * together with PREF_COUNTRY on a fresh install.
	 */
	public static final String PREF_COUNTRY_IDX = "countryindex";
	public static final String PREF_GENRE_IDX = "genreindex";
	public static final String PREF_LAST_SEARCH_WORD = "lastsearchword";
	/**
	 * Holds ArtistSearch's last submitted query, which is resubmitted when that screen opens.
	 */
	public static final String PREF_LAST_SEARCH_ARTIST = "lastsearchartist";
	public static final String PREF_NAME_RANK_JSON = "shorttunesrankjson";
	public static final String PREF_NAME_ALBUMRANK_JSON = "shorttunesalbumrankjson";

	/**
	 * MainActivity uses these three interstitial IDs only when the device timezone is Asia/Tokyo.
	 */
	public static final String INTERSTITIAL_PUBLISHER_ID = "PUBLISHER_ID_PLACEHOLDER";
	public static final String INTERSTITIAL_MEDIA_ID = "MEDIA_ID_PLACEHOLDER";
	public static final String INTERSTITIAL_SPOT_ID = "INTERSTITIAL_SPOT_ID_PLACEHOLDER";
	public static final String BANNER_PUBLISHER_ID = "PUBLISHER_ID_PLACEHOLDER";
	public static final String BANNER_MEDIA_ID = "MEDIA_ID_PLACEHOLDER";
	public static final String BANNER_SPOT_ID = "BANNER_SPOT_ID_PLACEHOLDER";
	public static final String BIG_BANNER_PUBLISHER_ID = "PUBLISHER_ID_PLACEHOLDER";
	public static final String BIG_BANNER_MEDIA_ID = "MEDIA_ID_PLACEHOLDER";
	public static final String BIG_BANNER_SPOT_ID = "BIG_BANNER_SPOT_ID_PLACEHOLDER";
	public static final String BANNER_SP_LOCATION_ID = "SP_LOCATION_ID_PLACEHOLDER";
	public static final String BANNER_SP_BIG_LOCATION_ID = "SP_BIG_LOCATION_ID_PLACEHOLDER";
}
