/*
 * Holds a list of Comic items; the list is null until assigned.
 */
package it.calsalix.manicomix.objects;

import java.util.ArrayList;

public class Featured {
	public ArrayList<Comic> comics;
}
