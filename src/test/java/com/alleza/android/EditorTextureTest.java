/*
 * Tests the texture tools: drawing a crop polygon, cutting it into a new layer, clearing the
 * polygon and closing the tools. Before each test, pickTexture opens a 200x300 photo and stores a
 * main category, Textures, so that the texture chooser lists it. It then picks the first item,
 * which must start IDBSubCategory with catId tex. The 200x200 green texture's path is answered as
 * that activity's result, and one frame is drawn so the renderer takes the texture in. The polygon
 * is drawn with AppHarness drags and checked in the renderer's cropPolygonVerticesPx and
 * cropedTempHash.
 */
package com.alleza.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditorTextureTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	AppHarness app = new AppHarness();
	Editor editor;
	OpenGlRenderer renderer;

	/** The photo's editor with a 200x200 texture picked through the database flow, centred on the 320x470 screen. */
	@Before
	public void pickTexture() throws Exception {
		AppHarness.resetSession();
		editor = app.openPicture(AppHarness.writePicture(dir.newFile("photo.png"), 200, 300, Color.BLUE));
		renderer = app.renderer();
		// No parent is set, so the category is a main category, the kind the texture chooser
		// lists.
		CategoryModel textures = new CategoryModel();
		textures.objectId = "tex";
		textures.name = "Textures";
		DatabaseHandler.getInstance().addCategory(textures);
		click(R.id.texture);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.textureToolsPanel).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.bottomPanel).getVisibility());
		// The chooser's first item is clicked; the catId assertion below shows it is this
		// category.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(IDBSubCategory.class.getName(), pick.getComponent().getClassName());
		assertEquals("tex", pick.getStringExtra("catId"));
		File texture = AppHarness.writePicture(dir.newFile("texture.png"), 200, 200, Color.GREEN);
		// The Editor expects the texture's path under the imagePath extra.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("imagePath", texture.getPath()));
		app.frame();
	}

	@After
	public void close() {
		app.close();
	}

	void click(int id) {
		editor.findViewById(id).performClick();
	}

	/** The finger round (100, 150)-(164, 214), 64 px a side: its four corners become the polygon. */
	void drawSquare() {
		// Five points ending where they began, giving four vertices.
		app.drag(100, 150, 164, 150, 164, 214, 100, 214, 100, 150);
	}

	@Test
	public void drawnPolygonIsCutIntoNewSelectedLayer() {
		// Keys "0" and "2" exist once the texture is in; "1" appears only after a polygon is drawn
		// and a frame runs.
		assertTrue(renderer.cropedTempHash.keySet().containsAll(Arrays.asList("0", "2")));
		click(R.id.toolCrop);
		drawSquare();
		assertTrue(ApplicationSession.isCropPolyDrawn);
		app.frame();
		assertTrue(renderer.cropedTempHash.containsKey("1"));
		click(R.id.toolNewLayer);
		// The progress dialog shows while the cut waits for frames, and the tools panel is hidden
		// meanwhile.
		assertTrue(editor.pDialog.isShowing());
		assertEquals(View.GONE, editor.findViewById(R.id.textureToolsPanel).getVisibility());
		// Two frames: the cut is made and then added as layer 1, which closes the dialog.
		app.frame();
		app.frame();
		assertFalse(editor.pDialog.isShowing());
		assertEquals(Arrays.asList(0L, 1L), renderer.layerKeysArray);
		assertEquals(1, ApplicationSession.selectedLayer);
		BoundingBox box = renderer.layersHash.get(1L).getBoundingBoxGL();
		// The box's p1 and p4 are the square's corners, (100, 150) and (164, 214).
		assertEquals(100, box.p1.x, 0);
		assertEquals(150, box.p1.y, 0);
		assertEquals(164, box.p4.x, 0);
		assertEquals(214, box.p4.y, 0);
		// a cut-out with sides of a power of two needs no padding: its kept bitmap stays usable for duplicates
		assertFalse(TextureManager.getTexture(renderer.layersHash.get(1L).boundTextureImagePath).isRecycled());
		assertTrue(renderer.cropedTempHash.isEmpty());
		assertFalse(ApplicationSession.isCroppingStarted);
	}

	@Test
	public void polygonOfThreePointsIsDroppedAndDrawingEnabledAgain() {
		click(R.id.toolCrop);
		// Four points that do not return to the start leave three vertices.
		app.drag(100, 150, 180, 150, 180, 230, 100, 230);
		assertEquals(3, renderer.cropPolygonVerticesPx.size());
		// On the frame, the three-vertex polygon is discarded and its flag is cleared, so a new
		// drawing is accepted.
		app.frame();
		assertTrue(renderer.cropPolygonVerticesPx.isEmpty());
		assertFalse(ApplicationSession.isCropPolyDrawn || renderer.cropedTempHash.containsKey("1"));
		drawSquare();
		assertEquals(4, renderer.cropPolygonVerticesPx.size());
		assertTrue(ApplicationSession.isCropPolyDrawn);
	}

	@Test
	public void toolClearCropRedrawsAndToolCloseRestores() {
		// This drag moves renderer.positionX from 160 to 130, while layer 0 keeps 160, as the last
		// assertion shows.
		app.drag(160, 235, 130, 215);
		assertEquals(130, renderer.positionX, 0);
		click(R.id.toolCrop);
		drawSquare();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.dialog_msg15), shadowOf(info).getMessage());
		// The positive button of the first polygon's information dialog stops it from coming back.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.frame();
		// The clear takes effect at once, with no frame needed.
		click(R.id.toolClearCrop);
		assertTrue(renderer.cropPolygonVerticesPx.isEmpty());
		assertFalse(ApplicationSession.isCropPolyDrawn || renderer.cropedTempHash.containsKey("1"));
		drawSquare();
		assertTrue(ApplicationSession.isCropPolyDrawn);
		assertSame("no information after don't show again", info, ShadowAlertDialog.getLatestAlertDialog());
		// Closing empties the temporary cut-outs and the vertices, ends cropping and brings back
		// the bottom panel.
		click(R.id.toolClose);
		assertTrue(renderer.cropedTempHash.isEmpty() && renderer.cropPolygonVerticesPx.isEmpty());
		assertFalse(ApplicationSession.isCroppingMenuOpen || ApplicationSession.isCroppingEnable);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.bottomPanel).getVisibility());
		// After a frame, only the photo remains as a layer.
		app.frame();
		assertEquals(Arrays.asList(0L), renderer.layerKeysArray);
		assertEquals(160, renderer.layersHash.get(0L).positionX, 0);
	}
}
