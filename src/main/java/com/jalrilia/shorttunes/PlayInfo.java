/*
 * Plain mutable holder for one result; ArtistSearch fills only artistId and artistName.
 */
package com.jalrilia.shorttunes;

public class PlayInfo {
	String previewUrl;
	String artistName;
	String trackName;
	String artworkUrlSmall;
	String artworkUrlMedium;
	String artworkUrlLarge;
	String trackId;
	String collectionName;
	String collectionId;
	String artistId;
	String artistViewUrl;
}
