/*
 * Id and name pair whose toString is just the name; getLoading builds an entry with id "0" and the
 * given text.
 */
package it.calsalix.manicomix.objects;

public class SearchType {
	public String id;
	public String name;
	
	public static SearchType getLoading( String loading ) {
		SearchType st = new SearchType();
		st.id = "0";
		st.name = loading;
		return st;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
