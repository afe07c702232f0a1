/*
 * Id, name and cover of one series within an EditorDetail.
 */
package it.calsalix.manicomix.objects;

public class EditorDetailSerie {
	public String id;
	public String name;
	public String cover;
}
