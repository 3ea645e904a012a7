/*
 * Shows the images of one category in a grid and returns a chosen image's file path to the caller.
 * Items come from ItemsStore's in-memory map, keyed by category name, or else from a Parse query
 * whose result is then stored there, so later visits skip the network. Each cell checks whether
 * the image file exists on external storage. A missing file shows a lock and cannot be picked; a
 * present one opens a PreviewDialog, whose Select calls onImageSelected to finish with RESULT_OK.
 */
package com.alleza.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The images of one sub-category; a downloaded one can be previewed and selected. */
public class IDbItems extends Activity {

	GridView itemGrid;
	/**
	 * All read from the launching intent's extras; path is the folder under the external folder
	 * where item files are looked for.
	 */
	String catId, catName, mainCatName, catPrice, path;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	ProgressDialog pDialog;
	/**
	 * Set when a cell is tapped, just before its preview opens, and returned by onImageSelected.
	 */
	String selectedImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.idb_items);

		// getExtras returns null when no extras were sent, so this screen must be launched with
		// them.
		Bundle extras = getIntent().getExtras();
		catId = extras.getString("catId");
		catName = extras.getString("catName");
		mainCatName = extras.getString("mainCatName");
		catPrice = extras.getString("catPrice");
		path = extras.getString("path");
		// Thumbnails show a stub while loading and a fallback for an empty URL or a failure, and
		// they are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).build();

		((TextView) findViewById(R.id.item_topPanel)).setText(catName);
		itemGrid = (GridView) findViewById(R.id.item_grid);
		// Keyed by the category name, so each name is fetched once for as long as the ItemsStore
		// map keeps it.
		if (ItemsStore.getItemsStore().getItemsHash().containsKey(catName)) {
			itemGrid.setAdapter(new ItemAdapter(ItemsStore.getItemsStore().getItemsHash().get(catName)));
		} else {
			populateItems();
		}
	}

	private void populateItems() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.getting_data_please_wait));
		pDialog.setCancelable(false);
		pDialog.show();
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Image");
		// Matches images whose category pointer is this category; createWithoutData builds the
		// pointer from the id alone, with no fetch.
		query.whereEqualTo("category", ParseObject.createWithoutData("Category", catId));
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				// Dismissed on success and on error alike.
				pDialog.dismiss();
				if (e != null) {
					Toast.makeText(IDbItems.this, getString(R.string.error_in_getting_data), Toast.LENGTH_LONG).show();
					return;
				}
				ArrayList<ItemModel> items = new ArrayList<ItemModel>();
				for (ParseObject object : objects) {
					ItemModel item = new ItemModel();
					ParseFile image = (ParseFile) object.get("image");
					item.name = object.getString("name");
					item.objectId = object.getObjectId();
					// The parent is this screen's category id, not a value read from the object.
					item.parent = catId;
					// The full image URL also serves as the thumbnail URL.
					item.imageURL = image.getUrl();
					item.parseThumbURL = image.getUrl();
					item.texture = object.getBoolean("texture");
					item.sortOrder = object.getInt("sortOrder");
					items.add(item);
				}
				// Cached before display, so reopening this category skips the query.
				ItemsStore.getItemsStore().getItemsHash().put(catName, items);
				itemGrid.setAdapter(new ItemAdapter(items));
			}
		});
	}

	/** Where IDBSubCategory downloads the item. */
	private File getItemFile(ItemModel item) {
		// The file name starts with a dot; for example, item Oak in folder Trees gives
		// Trees/.Oak.png under the external folder.
		return new File(Utils.getExternalFolder(), path + "/." + item.name + ".png");
	}

	/** Called by PreviewDialog's Select: hands the previewed file back. */
	public void onImageSelected() {
		Intent result = new Intent();
		result.putExtra("imagePath", selectedImagePath);
		// RESULT_OK with an imagePath extra is exactly what Editor.onActivityResult requires.
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Only set when items were fetched; dismissing it keeps a shown dialog from outliving the
		// activity.
		if (pDialog != null) {
			pDialog.dismiss();
		}
		super.onDestroy();
	}

	class ItemAdapter extends BaseAdapter {
		private final ArrayList<ItemModel> items;
		private final LayoutInflater inflater = LayoutInflater.from(IDbItems.this);

		ItemAdapter(ArrayList<ItemModel> items) {
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id because items have no numeric key.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled cells are reused, so every field and listener below is set again and
				// nothing carries over from the cell's last item.
				convertView = inflater.inflate(R.layout.item_cell, null);
			}
			final ItemModel item = items.get(position);
			final File file = getItemFile(item);
			// The lock is worked out from disk on every bind, so an image downloaded since the
			// last draw unlocks when its cell is drawn again.
			item.isLocked = !file.exists();
			imageLoader.displayImage(item.parseThumbURL, (ImageView) convertView.findViewById(R.id.itemCell_image),
					options);
			((TextView) convertView.findViewById(R.id.itemCell_name)).setText(item.name);
			convertView.findViewById(R.id.itemCell_lock).setVisibility(item.isLocked ? View.VISIBLE : View.GONE);
			// item and file are final, so the listener keeps this position's values even after the
			// cell is recycled.
			convertView.findViewById(R.id.itemCell_mainView).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (item.isLocked) {
						Toast.makeText(IDbItems.this, getString(R.string.not_purchased_yet), Toast.LENGTH_SHORT).show();
					} else {
						selectedImagePath = file.getPath();
						new PreviewDialog(IDbItems.this, selectedImagePath).show();
					}
				}
			});
			return convertView;
		}
	}
}
