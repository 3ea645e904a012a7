/*
 * Plain public-field record for one item, with no methods; fields default to null, false or zero.
 */
package com.alleza.android;

public class ItemModel {
	public String name;
	public String thumbPath;
	public boolean texture;
	public String objectId;
	public String parent;
	public String description;
	public String imageURL; 
	public String imageSize;
	public int sortOrder;
	public String parseThumbURL;
	public Boolean isLocked;
}
