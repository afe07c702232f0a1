/*
 * Id and name pair for one entry in ComicDetail.genres.
 */
package it.calsalix.manicomix.objects;

public class Genres {
	public String id;
	public String name;
}
