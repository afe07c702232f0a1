/*
 * Series reference whose fields all default to empty strings; toString lists all five.
 */
package it.calsalix.manicomix.objects;

public class Serie {
	public String serie_id = "";
	public String serie_name = "";
	public String serie_number = "";
	public String serie_url = "";
	public String summary = "";
	
	@Override
	public String toString() {
		return "Serie [serie_id=" + serie_id + ", serie_name=" + serie_name
				+ ", serie_number=" + serie_number + ", serie_url="
				+ serie_url + ", summary=" + summary + "]";
	}
}
