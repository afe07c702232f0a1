// Stand-in for Google Play billing (not rebuilt here): the purchases a user owns.
package it.calsalix.manicomix.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
