/*
 * One comic entry in SerieDetail.comics, with id, title, cover and store product id.
 */
package it.calsalix.manicomix.objects;

public class SerieDetailComic {
	public String id;
	public String title;
	public String cover;
	public String storeproductid;
	
	@Override
	public String toString() {
		return "SerieDetailComic [id=" + id + ", title=" + title + ", cover="
				+ cover + ", storeproductid=" + storeproductid + "]";
	}
}
