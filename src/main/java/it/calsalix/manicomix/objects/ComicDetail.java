/*
 * Full detail record for one comic. Strings and the nested Serie and Editor start non-null, while
 * the array fields, share_url and path stay null until assigned. toString shows only the store id
 * and title.
 */
package it.calsalix.manicomix.objects;

public class ComicDetail {
	public String updated = "";
	public String published = "";
	public int id = 0;
	public String title = "";
	public String storeproductid = "";
	public String price = "";
	public String cover = "";
	public Serie serie = new Serie();
	public Editor editor = new Editor();
	public String summary = "";
	public String body = "";
	public int page = 0;
	public int _id = 0;
	public String[] pages;
	public String[] previews;
	public Tag[] tags;
	public Genres[] genres;
	public String[] links;
	public Author[] authors;
	public String share_url;
	public int pages_count;
	public String path;
	
	@Override
	public String toString() {
		return String.format( "ComicDetail [storeproductid=%s, title=%s]" , storeproductid, title);
	}
}
