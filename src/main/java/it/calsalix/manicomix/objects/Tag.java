/*
 * Id and name pair for one entry in ComicDetail.tags.
 */
package it.calsalix.manicomix.objects;

public class Tag {
	public String id;
	public String name;
}
