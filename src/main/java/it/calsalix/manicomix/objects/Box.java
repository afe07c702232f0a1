/*
 * Plain data holder for a box's image, type, link and filter fields; toString lists all five.
 */
package it.calsalix.manicomix.objects;

public class Box {
	public String image_url;
	public String box_type;
	public String box_url;
	public String box_filter_ID;
	public String box_filter_type;
	
	@Override
	public String toString() {
		return "Box [image_url=" + image_url + ", box_type=" + box_type
				+ ", box_url=" + box_url + ", box_filter_ID=" + box_filter_ID
				+ ", box_filter_type=" + box_filter_type + "]";
	}
}
