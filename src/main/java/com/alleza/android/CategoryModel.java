/*
 * A category record as Editor builds it from Parse and as DatabaseHandler stores and reads it
 * back, field for column.
 */
package com.alleza.android;

public class CategoryModel {
	public String objectId;
	public String name;
	public String price;
	public String imagePath;
	public String parseThumbURL;
	/** objectId of the main category; null for a main category */
	public String parent;
	public String description;
	public String productIdentifier;
	public String type;
	public boolean texture;
	public boolean isDownloaded;
}
