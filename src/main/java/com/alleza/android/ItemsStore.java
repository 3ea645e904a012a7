/*
 * Lazily creates one shared ItemsStore whose map from string keys to item lists is handed out
 * directly, so callers read and change it in place.
 */
package com.alleza.android;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemsStore {
	
	private static ItemsStore delegate = null;
	private HashMap <String , ArrayList<ItemModel> > itemsHash = new HashMap<String, ArrayList<ItemModel>>();	
	
	public static ItemsStore getItemsStore(){
		if(delegate==null)
		delegate = new ItemsStore();
		
		return delegate;
	}

	public HashMap<String , ArrayList<ItemModel>> getItemsHash(){
		return this.itemsHash;
	} 
}
