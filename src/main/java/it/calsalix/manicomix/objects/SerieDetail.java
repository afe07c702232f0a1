/*
 * Full detail of one series with its comics and editor. Every field starts null, and toString
 * prints the comics through Arrays.toString, which shows "null" while the array is unset.
 */
package it.calsalix.manicomix.objects;

import java.util.Arrays;

public class SerieDetail {
	public String updated;
	public String published;
	public String id;
	public String name;
	public String cover;
	public String summary;
	public String body;
	public SerieDetailComic[] comics;
	public Editor editor;
	
	@Override
	public String toString() {
		return "SerieDetail [updated=" + updated + ", published=" + published
				+ ", id=" + id + ", name=" + name + ", cover=" + cover
				+ ", summary=" + summary + ", body=" + body + ", comics="
				+ Arrays.toString(comics) + ", editor=" + editor + "]";
	}
	
	
}
