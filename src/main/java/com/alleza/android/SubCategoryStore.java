/*
 * Lazily creates a shared store holding one map from string keys to lists of CategoryModel;
 * callers read and change it directly through the getter.
 */
package com.alleza.android;

import java.util.ArrayList;
import java.util.HashMap;

public class SubCategoryStore {

	private static SubCategoryStore delegate = null;
	
	public static SubCategoryStore getSubCategoryStore() {
		if (delegate == null) {
			delegate = new SubCategoryStore();
		}

		return delegate;
	}
	
	private HashMap<String,ArrayList<CategoryModel>> subCatHash;
	
	public SubCategoryStore() {
		subCatHash=new HashMap<String, ArrayList<CategoryModel>>();
	}

	public HashMap<String,ArrayList<CategoryModel>> getSubCatHash() {
	return subCatHash;
	}
	
}
