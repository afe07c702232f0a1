/*
 * Plain data holder for an author's id, name and URL.
 */
package it.calsalix.manicomix.objects;

public class Author {
	public String id;
	public String name;
	public String url;
}
