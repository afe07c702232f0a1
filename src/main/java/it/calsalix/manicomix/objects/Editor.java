/*
 * Editor data whose fields all default to empty strings, so toString prints no null unless a field
 * is reassigned.
 */
package it.calsalix.manicomix.objects;

public class Editor {
	public String editor_name = "";
	public String editor_id = "";
	public String editor_url = "";
	public String summary = "";
	
	@Override
	public String toString() {
		return "Editor [editor_name=" + editor_name + ", editor_id="
				+ editor_id + ", editor_url=" + editor_url + ", summary="
				+ summary + "]";
	}
}
