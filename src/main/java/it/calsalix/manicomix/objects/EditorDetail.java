/*
 * Editor detail with its series; only url and summary default to empty.
 */
package it.calsalix.manicomix.objects;

public class EditorDetail {
	public String name;
	public EditorDetailSerie[] series;
	public String cover;
	public String id;
	public String url = "";
	public String summary = "";
}
