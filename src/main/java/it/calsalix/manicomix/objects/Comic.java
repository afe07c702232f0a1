/*
 * Comic summary whose identity is its storeproductid alone. equals, hashCode and compareTo look
 * only at that field, so two comics with the same store id count as duplicates in sets and sort as
 * equal, whatever their title or id.
 */
package it.calsalix.manicomix.objects;

public class Comic implements Comparable<Comic> {
	public int id;
	public String title;
	public String episode;
	public String price;
	public String cover;
	public String storeproductid;
	public Serie serie;
	public Editor editor;
	
	@Override
	public String toString() {
		return "Comic [id=" + id + ", title=" + title + ", episode=" + episode
				+ ", price=" + price + ", cover=" + cover
				+ ", storeproductid=" + storeproductid + ", Serie=" + serie
				+ ", Editor=" + editor + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes a single field, so a null storeproductid hashes to 31 (31 * 1 + 0).
		result = prime
				* result
				+ ((storeproductid == null) ? 0 : storeproductid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Comic other = (Comic) obj;
		// Two comics with a null storeproductid are equal.
		if (storeproductid == null) {
			if (other.storeproductid != null)
				return false;
		} else if (!storeproductid.equals(other.storeproductid))
			return false;
		return true;
	}
	
	@Override
	public int compareTo(Comic another) {
		// Ordered by storeproductid, a null id first, so that it agrees with equals.
		if (storeproductid == null)
			return another.storeproductid == null ? 0 : -1;
		return another.storeproductid == null ? 1 : storeproductid.compareTo(another.storeproductid);
	}
	
}
