/*
 * Process-wide store of search type lists keyed by type name, plus the current selection and a
 * time-based expiry. addType appends a value and restarts the expiry clock. isExpired compares the
 * time since the last addType with expireMinutes, and clear empties the lists and forces the
 * expired state again.
 */
package it.calsalix.manicomix.helpers;

import it.calsalix.manicomix.objects.SearchType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SearchCacher {
	private static SearchCacher instance = null;
	
	/* Tutti i type presenti nella lista */
	private HashMap<String, List<SearchType>> types = null;
	
	/* Quando è stata creata l'istanza */
	private long creation = 0;
	
	/* Quanto tempo dopo jo bypasso */
	private int expireMinutes = 30;
	
	/* Cose selezionate */
	public String selectedId = "0";
	public String selectedType = "";
	public int selectedPosition = 0;
	public int selectedValue = 0;
	
	private SearchCacher() {
		types = new HashMap<String, List<SearchType>>();
		// Set before the epoch so isExpired is true until the first addType: with 30 minutes it is
		// -1,860,000 ms, already past the 1,800,000 ms limit.
		creation = (-60 * 1000) * (expireMinutes+1);
	}
	
	public static SearchCacher getInstance() {
		if( instance==null ) {
			instance = new SearchCacher();
		}
		return instance;
	}
	
	public void setExpireMinutes( int min ) {
		expireMinutes = min;
	}
	
	public boolean isExpired() {
		long now = new Date().getTime();
		return (now - creation) > ( (60 * 1000) * expireMinutes );
	}
	
	public void addType( String type, SearchType value ) {
		List<SearchType> list;
		if( types.containsKey( type ) ) {
			list = types.get( type );
		} else {
			list = new ArrayList<SearchType>();
		}
		list.add(value);
		types.put(type, list);
		selectedType = type;
		
		creation = new Date().getTime();
	}
	
	public List<SearchType> getTypes( String type ) {
		List<SearchType> list = types.get( type );
		// A missing type gets a fresh empty list that is not stored; a known type returns the
		// stored list itself.
		return list==null ? new ArrayList<SearchType>() : list;
	}

	public void clear() {
		types.clear();
		creation = (-60 * 1000) * (expireMinutes+1);
	}
}
