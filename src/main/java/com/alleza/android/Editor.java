/*
 * Hosts the GL canvas and the tool panels and turns button taps into work for the renderer. Some
 * actions call the GL view directly; others raise flags in ApplicationSession that the renderer
 * picks up on its next frame. Image and texture choices go through a category list (cached in
 * SQLite, otherwise fetched from Parse) and then IDBSubCategory, and a file path comes back
 * through onActivityResult. Opening the texture tools saves the renderer's state, and Close
 * restores it; New layer closes the tools without restoring it.
 */
package com.alleza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/** The canvas: the picture as the locked bottom layer, with images from the database laid over it. */
public class Editor extends Activity implements View.OnClickListener {

	/**
	 * The picture the caller passed as the imagePath extra.
	 */
	public String imagPath;
	/**
	 * Shown by the New layer tool while the cut piece becomes a layer.
	 */
	public ProgressDialog pDialog;
	MyGLSurfaceView glSurfaceView;
	View topPanel, bottomPanel, textureToolsPanel, lockBtn;

	/**
	 * Request codes, passed through chooseCategory to IDBSubCategory, that tell onActivityResult
	 * whether the returned path is an image to add or a texture to cut.
	 */
	static final int DATABASE_IMAGE = 2001;
	static final int TEXTURE_IMAGE = 2002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editor);
		ApplicationSession.currentContext = this;
		// A new canvas: its picture becomes layer 0.
		ApplicationSession.imageCount = 0;
		ApplicationSession.isLayerSelected = false;
		// getStringExtra gives null when the caller sent no path.
		imagPath = getIntent().getStringExtra("imagePath");

		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.please_wait));
		pDialog.setCancelable(false);

		// The panels come before the GL view, whose thread asks isToolMenuShowing at once.
		topPanel = findViewById(R.id.topPanel);
		bottomPanel = findViewById(R.id.bottomPanel);
		textureToolsPanel = findViewById(R.id.textureToolsPanel);
		lockBtn = findViewById(R.id.lockBtn);
		glSurfaceView = new MyGLSurfaceView(this);
		((FrameLayout) findViewById(R.id.frameLayout)).addView(glSurfaceView);

		// Every button goes to the single onClick below, which switches on the view id.
		int[] buttons = { R.id.lockBtn, R.id.deleteBtn, R.id.flipBtn, R.id.duplicateBtn, R.id.upBtn, R.id.downBtn,
				R.id.database, R.id.texture, R.id.clear, R.id.share, R.id.infoBtn, R.id.toolCrop, R.id.toolClearCrop,
				R.id.toolNewLayer, R.id.toolClose };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		// A long press on up or down moves the layer all the way instead of one step; returning
		// true keeps a plain click from also firing.
		findViewById(R.id.upBtn).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				glSurfaceView.moveLayerToTop();
				return true;
			}
		});
		findViewById(R.id.downBtn).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				glSurfaceView.moveLayerToBottom();
				return true;
			}
		});
	}

	/**
	 * Showing the top menu hides the bottom one. hideTopMenu does not bring the bottom menu back;
	 * showBottomMenu does.
	 */
	public void showTopMenu() {
		topPanel.setVisibility(View.VISIBLE);
		bottomPanel.setVisibility(View.GONE);
	}

	public void hideTopMenu() {
		topPanel.setVisibility(View.GONE);
	}

	public void showBottomMenu() {
		bottomPanel.setVisibility(View.VISIBLE);
	}

	public void enableLock(boolean locked) {
		lockBtn.setSelected(locked);
	}

	public boolean isToolMenuShowing() {
		return textureToolsPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		// Fetched once per tap; the branches that only set flags do not use it.
		OpenGlRenderer renderer = glSurfaceView.getRenderer();
		switch (v.getId()) {
		case R.id.lockBtn:
			// The lock state lives on the layer, and the button's selected look is then synced to
			// it; when no layer has the selected tag, the tap does nothing.
			Image selected = renderer.layersHash.get(ApplicationSession.selectedLayer);
			if (selected != null) {
				selected.isLayerLocked = !selected.isLayerLocked;
				enableLock(selected.isLayerLocked);
			}
			break;
		case R.id.deleteBtn:
			glSurfaceView.removeSelectedImage();
			// the layer below is selected now
			glSurfaceView.onSelectLayer();
			break;
		case R.id.flipBtn:
			glSurfaceView.flipSelected();
			break;
		case R.id.duplicateBtn:
			// Only a request; nothing is copied until the renderer sees the flag.
			ApplicationSession.duplicateLastLayer = true;
			break;
		case R.id.upBtn:
			glSurfaceView.moveLayerUp();
			break;
		case R.id.downBtn:
			glSurfaceView.moveLayerDown();
			break;
		case R.id.database:
			showCategories(DATABASE_IMAGE);
			break;
		case R.id.texture:
			// Swaps the bottom panel for the tools panel and saves the renderer's state before any
			// cutting, so that Close can put the canvas back; the category list then picks the
			// texture.
			bottomPanel.setVisibility(View.GONE);
			textureToolsPanel.setVisibility(View.VISIBLE);
			renderer.saveState();
			ApplicationSession.isCroppingMenuOpen = true;
			ApplicationSession.isCroppingStarted = true;
			showCategories(TEXTURE_IMAGE);
			break;
		case R.id.clear:
			glSurfaceView.clearAllLayers();
			break;
		case R.id.share:
			new ShareDialog(this).show();
			break;
		case R.id.infoBtn:
			startActivity(new Intent(this, Info.class));
			break;
		case R.id.toolCrop:
			// Crop only enables drawing the cut shape. Clear crop first removes the drawn shape
			// and then enables drawing again.
			ApplicationSession.isCroppingEnable = true;
			break;
		case R.id.toolClearCrop:
			renderer.removeCroppingPoly(false);
			ApplicationSession.isCroppingEnable = true;
			break;
		case R.id.toolNewLayer:
			// The progress dialog shows while the renderer turns the cut piece into a layer. The
			// tools close without restoreState, so the saved state is not put back.
			pDialog.show();
			ApplicationSession.addCroppedImageToLayer = true;
			closeTextureTools();
			break;
		case R.id.toolClose:
			// Removes the shape and puts back the state saved when the tools opened, which undoes
			// the texture work.
			renderer.removeCroppingPoly(true);
			renderer.restoreState();
			closeTextureTools();
			break;
		}
	}

	/**
	 * Returns to the normal bottom panel; isCroppingStarted is left as it was.
	 */
	private void closeTextureTools() {
		textureToolsPanel.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.VISIBLE);
		ApplicationSession.isCroppingMenuOpen = false;
	}

	/** Lists the main categories, the stored ones or else Parse's, and opens the chosen one. */
	private void showCategories(final int requestCode) {
		// Cache first: any stored main category means no network call, so categories added on the
		// server later do not appear until the table is rebuilt.
		ArrayList<CategoryModel> stored = DatabaseHandler.getInstance().getCategories(null, true);
		if (stored.size() > 0) {
			chooseCategory(stored, requestCode);
			return;
		}
		SpinProgress.sharedSpinProgress().setMessage(getString(R.string.getting_data_please_wait));
		SpinProgress.sharedSpinProgress().showProgress();
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
		// Main categories are the ones with no parent field, which matches the null-parent rows
		// that DatabaseHandler reads as main.
		query.whereDoesNotExist("parent");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				// Hidden on both outcomes before anything else runs.
				SpinProgress.sharedSpinProgress().hideProgress();
				if (e != null) {
					Toast.makeText(Editor.this, getString(R.string.error_in_getting_data), Toast.LENGTH_LONG).show();
					return;
				}
				ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();
				for (ParseObject object : objects) {
					CategoryModel cat = new CategoryModel();
					// A missing thumb gives a null URL rather than an exception.
					ParseFile thumb = (ParseFile) object.get("thumb");
					cat.objectId = object.getObjectId();
					cat.name = object.getString("name");
					cat.price = object.getString("productPrice");
					// The local path is built from the name; for example, the name Trees gives
					// Category/Trees.png.
					cat.imagePath = "Category/" + cat.name + ".png";
					cat.parseThumbURL = thumb == null ? null : thumb.getUrl();
					cat.description = object.getString("desccription");
					cat.productIdentifier = object.getString("productIdentifier");
					cat.texture = object.getBoolean("texture");
					cat.type = object.getString("type");
					// Each fetched category is cached with a null parent, so it lists as a main
					// category, before the list is shown.
					DatabaseHandler.getInstance().addCategory(cat);
					categories.add(cat);
				}
				chooseCategory(categories, requestCode);
			}
		});
	}

	private void chooseCategory(final ArrayList<CategoryModel> categories, final int requestCode) {
		// Names follow the list's order, so the tapped index which points straight back to its
		// category.
		String[] names = new String[categories.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = categories.get(i).name;
		}
		new AlertDialog.Builder(this).setTitle(R.string.image_database)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Editor.this, IDBSubCategory.class);
						intent.putExtra("catId", categories.get(which).objectId);
						intent.putExtra("catName", categories.get(which).name);
						intent.putExtra("catPrice", categories.get(which).price);
						// The request code goes with the sub-category screen and comes back to
						// onActivityResult unchanged.
						startActivityForResult(intent, requestCode);
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a missing intent or a missing imagePath extra leaves everything
		// untouched.
		if (resultCode != RESULT_OK || data == null || data.getStringExtra("imagePath") == null) {
			return;
		}
		// The renderer takes the image on its next frame and then dismisses the progress.
		SpinProgress.sharedSpinProgress().showProgress();
		// The request code decides which flag is raised: a database image becomes a new layer, and
		// a texture goes to the cutting flow.
		if (requestCode == DATABASE_IMAGE) {
			ApplicationSession.addImagePath = data.getStringExtra("imagePath");
			ApplicationSession.addImage = true;
		} else if (requestCode == TEXTURE_IMAGE) {
			ApplicationSession.toCropTexturePath = data.getStringExtra("imagePath");
			ApplicationSession.addToCropTexture = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationSession.currentContext = this;
		glSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		// The renderer writes AutoSave/temp.png on its next frame.
		ApplicationSession.autoSave = true;
		glSurfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Passed on to the GL view before the activity's own teardown.
		glSurfaceView.onDestroy();
		super.onDestroy();
	}
}
