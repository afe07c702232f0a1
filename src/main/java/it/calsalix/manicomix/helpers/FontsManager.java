/*
 * Keeps one shared cache of five typefaces loaded from assets/fonts, keyed by the int constants
 * below. init must be called once before getTypeFace; until then every lookup returns null.
 */
package it.calsalix.manicomix.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontsManager {
	/* The font manager is a singleton */
	private static FontsManager instance = null;
	
	/**
	 * Keys for getTypeFace; they are public static but not final, so they can be reassigned.
	 */
	public static int THIN = 0;
	public static int REGULAR = 1;
	public static int BLACK = 2;
	public static int GILL_REGULAR = 3;
	public static int GILL_LIGHT = 4;
	
	private HashMap<Integer, Typeface> typeFaces = null;
	
	private String REGULAR_FONT = "Roboto-Regular.ttf";
	private String THIN_FONT = "Roboto-Thin.ttf";
	private String BLACK_FONT = "Roboto-Black.ttf";
	
	private String GILL_FONT = "Gill_Sans.ttf";
	private String GILL_LIGHT_FONT = "Gill_Sans_Light.ttf";
	
	private FontsManager() {
		typeFaces = new HashMap<Integer, Typeface>();
	}
	
	public void init(Context context) {
		// Loads only when the cache is empty, so later calls, with any context, do nothing.
		if (typeFaces.size() == 0) {
			
			Typeface type  = Typeface.createFromAsset(context.getAssets(), "fonts/" + THIN_FONT);
			this.typeFaces.put(FontsManager.THIN, type);
	        
			type = Typeface.createFromAsset(context.getAssets(), "fonts/" + REGULAR_FONT);
			this.typeFaces.put(FontsManager.REGULAR, type);
	        
			type = Typeface.createFromAsset(context.getAssets(), "fonts/" + BLACK_FONT);
			this.typeFaces.put(FontsManager.BLACK, type);
	        
	        type = Typeface.createFromAsset(context.getAssets(), "fonts/" + GILL_FONT);
			this.typeFaces.put(FontsManager.GILL_REGULAR, type);
			
			type = Typeface.createFromAsset(context.getAssets(), "fonts/" + GILL_LIGHT_FONT);
			this.typeFaces.put(FontsManager.GILL_LIGHT, type);
		}
	}
	
	public static FontsManager getInstance() {
		if (instance == null) {
			instance = new FontsManager();
		}
		
		return instance;
	}
	
	public Typeface getTypeFace(int type) {
		// The int is boxed to look up the map; an unknown key gives null.
		return this.typeFaces.get(type);
	}
}
