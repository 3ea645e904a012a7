/*
 * Tests the Editor through AppHarness with a GL proxy that records bound and deleted texture
 * names. Before each test, ApplicationSession is reset and a 200x300 photo is opened as layer 0,
 * which spans x 60 to 260 and y 85 to 385 on the screen. addLayer then puts 60x60 layers over the
 * centre, each spanning x 130 to 190 and y 205 to 265. Layer keys are Longs in the order of
 * adding. renderer.layerKeysArray holds the drawing order from the photo upward, and the buttons,
 * taps and pauses are checked against it, against the panels and against ApplicationSession.
 */
package com.alleza.android;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alleza.android.gl.StandInGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/** The texture names that the renderer binds, and those it deletes. */
	final List<Object> bound = new ArrayList<Object>(), deleted = new ArrayList<Object>();
	AppHarness app = new AppHarness(new StandInGL() {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			// glBindTexture's second argument is the texture name.
			if (method.getName().equals("glBindTexture")) {
				bound.add(args[1]);
			} else if (method.getName().equals("glDeleteTextures")) {
				// glDeleteTextures takes a count, an array and an offset; only the name at the
				// offset is recorded.
				deleted.add(((int[]) args[1])[(Integer) args[2]]);
			}
			return super.invoke(proxy, method, args);
		}
	}), next;
	Editor editor;
	File small;

	/** The photo, 200x300, fills the 320x470 screen's centre; layers of 60x60 go over its centre (160, 235). */
	@Before
	public void open() throws Exception {
		AppHarness.resetSession();
		small = AppHarness.writePicture(dir.newFile("small.png"), 60, 60, Color.RED);
		editor = app.openPicture(AppHarness.writePicture(dir.newFile("photo.png"), 200, 300, Color.BLUE));
	}

	@After
	public void close() {
		app.close();
		if (next != null) {
			next.close();
		}
	}

	int shown(int id) {
		return editor.findViewById(id).getVisibility();
	}

	void click(int id) {
		editor.findViewById(id).performClick();
	}

	/** Past the double-tap window, then what the GL view's thread posted. */
	static void afterWindow() throws InterruptedException {
		Thread.sleep(800);
		AppHarness.idle();
	}

	/** Two fingers 40 px apart across x about (x, y), spread to 80 px along y: scale 2, rotation 90. */
	void pinch(float x, float y) {
		// The fingers start at (x + 20, y) and (x - 20, y), 40 px apart, and end at (x, y + 40)
		// and (x, y - 40), 80 px apart at a right angle. That gives scale 80 / 40 = 2, and the
		// midpoint stays at (x, y) throughout.
		app.touch(ACTION_DOWN, x + 20, y);
		// The pointer index, 1, is shifted into the action, so this event is the second finger
		// going down.
		app.touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, x + 20, y, x - 20, y);
		app.touch(ACTION_MOVE, x, y + 40, x, y - 40);
		app.touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, x, y + 40, x, y - 40);
		app.touch(ACTION_UP, x, y + 40);
		app.frame();
	}

	@Test
	public void tapsSelectAndDeselectLayers() throws Exception {
		app.addLayer(small);
		app.drag(160, 235);
		// Right after a single tap the top panel is still shown; the tap's effect comes only once
		// the window has passed.
		assertEquals(View.VISIBLE, shown(R.id.topPanel));
		afterWindow();
		assertEquals(View.GONE, shown(R.id.topPanel));
		assertEquals(View.GONE, shown(R.id.bottomPanel));
		app.drag(160, 235);
		afterWindow();
		assertEquals(View.VISIBLE, shown(R.id.bottomPanel));
		// a double tap beside the small layer selects the photo under it, which is locked
		app.drag(100, 120);
		app.drag(100, 120);
		assertEquals(0, ApplicationSession.selectedLayer);
		assertEquals(View.VISIBLE, shown(R.id.topPanel));
		assertEquals(View.GONE, shown(R.id.bottomPanel));
		assertTrue(editor.findViewById(R.id.lockBtn).isSelected());
		app.drag(160, 235);
		app.drag(160, 235);
		assertEquals(1, ApplicationSession.selectedLayer);
		assertFalse(editor.findViewById(R.id.lockBtn).isSelected());
	}

	@Test
	public void dragPinchAndTrackballTransformSelectedLayer() throws Exception {
		Image layer = app.addLayer(small);
		// The drag moves the layer by -30 in x and -20 in y, from (160, 235) to (130, 215).
		app.drag(160, 235, 145, 235, 130, 215);
		app.frame();
		assertEquals(130, layer.positionX, 0);
		assertEquals(215, layer.positionY, 0);
		afterWindow();
		assertTrue("a drag left and up is no tap", ApplicationSession.isLayerSelected);
		pinch(130, 215);
		assertEquals(2, layer.scaleFactor, 0.001);
		assertEquals(90, layer.angle, 0.001);
		assertEquals(130, layer.positionX, 0);
		// The trackball event carries x 1 and y -1. Both positions then grow by 36: 130 becomes
		// 166 and 215 becomes 251.
		app.glView().dispatchTrackballEvent(obtain(0, 0, ACTION_MOVE, 1, -1, 0));
		app.frame();
		assertEquals(166, layer.positionX, 0);
		assertEquals(251, layer.positionY, 0);
	}

	@Test
	public void lockBtnKeepsLayerPutUntilUnlocked() throws Exception {
		Image layer = app.addLayer(small);
		View lock = editor.findViewById(R.id.lockBtn);
		assertFalse(lock.isSelected());
		lock.performClick();
		assertTrue(layer.isLayerLocked && lock.isSelected());
		// The lock must hold against a drag as well as a pinch.
		app.drag(160, 235, 200, 260);
		// Nothing moves, so the drag's and the pinch's lifts are a double tap: it lands on the layer, not the photo.
		pinch(160, 220);
		assertEquals(160, layer.positionX, 0);
		assertEquals(1, layer.scaleFactor, 0);
		assertEquals(0, layer.angle, 0);
		lock.performClick();
		assertFalse(layer.isLayerLocked || lock.isSelected());
	}

	@Test
	public void deleteBtnRemovesLayerAndSelectsOneBelow() throws Exception {
		app.addLayer(small);
		Image top = app.addLayer(small);
		// Layers 1 and 2 exist, with 2 on top and selected, so the delete drops key 2.
		click(R.id.deleteBtn);
		assertOrder(0L, 1L);
		// The texture is freed only on the next frame, which runs on the GL side.
		app.frame();
		assertEquals(Arrays.asList((Object) top._name), deleted);
		assertEquals(1, ApplicationSession.selectedLayer);
		assertEquals(View.VISIBLE, shown(R.id.topPanel));
		// Layer 1 is now on top, so up leaves the order unchanged.
		click(R.id.upBtn);
		assertOrder(0L, 1L);
		// The first delete removes layer 1 and selects the photo; the second leaves the photo in
		// place.
		click(R.id.deleteBtn);
		click(R.id.deleteBtn);
		assertOrder(0L);
		assertTrue(editor.findViewById(R.id.lockBtn).isSelected());
	}

	@Test
	public void flipBtnFlipsAndDuplicateBtnCopiesOverIt() throws Exception {
		Image layer = app.addLayer(small);
		app.drag(160, 235, 130, 215);
		click(R.id.flipBtn);
		// The flip shows on the layer only after a frame.
		app.frame();
		assertTrue(layer.isFliped);
		click(R.id.duplicateBtn);
		// Two frames: one takes the duplicate request and the next adds the copy, under key 2.
		app.frame();
		app.frame();
		assertOrder(0L, 1L, 2L);
		Image copy = app.renderer().layersHash.get(2L);
		assertEquals(2, ApplicationSession.selectedLayer);
		assertEquals(layer.boundTextureImagePath, copy.boundTextureImagePath);
		assertTrue(copy.isFliped);
		assertEquals(130, copy.positionX, 0);
		assertEquals(215, copy.positionY, 0);
		assertEquals(130, layer.positionX, 0);
	}

	void assertOrder(Long... tags) {
		// List.equals compares elements, so the Arrays.asList view and the renderer's list match
		// whenever their keys and order match.
		assertEquals(Arrays.asList(tags), app.renderer().layerKeysArray);
	}

	@Test
	public void upAndDownBtnsReorderWithinLimits() throws Exception {
		app.addLayer(small);
		app.addLayer(small);
		app.addLayer(small);
		// Layer 3 is selected. A long click on down sends it to just above the photo, which always
		// stays first.
		editor.findViewById(R.id.downBtn).performLongClick();
		assertOrder(0L, 3L, 1L, 2L);
		// Already just above the photo, layer 3 cannot move lower.
		click(R.id.downBtn);
		assertOrder(0L, 3L, 1L, 2L);
		// A long click on up sends it to the top.
		editor.findViewById(R.id.upBtn).performLongClick();
		assertOrder(0L, 1L, 2L, 3L);
		click(R.id.upBtn);
		assertOrder(0L, 1L, 2L, 3L);
		// A plain click swaps the layer with the one just below it.
		click(R.id.downBtn);
		assertOrder(0L, 1L, 3L, 2L);
		click(R.id.upBtn);
		assertOrder(0L, 1L, 2L, 3L);
	}

	@Test
	public void clearRemovesAllButPhoto() throws Exception {
		app.addLayer(small);
		app.addLayer(small);
		click(R.id.clear);
		// The layers are dropped on the frame after the click.
		app.frame();
		assertOrder(0L);
		assertEquals(1, app.renderer().layersHash.size());
		assertEquals(0, ApplicationSession.selectedLayer);
	}

	@Test
	public void onPauseAutoSavesAndNextStartOpensIt() throws Exception {
		app.addLayer(small);
		app.addLayer(small);
		// Moves selected layer 2 under layer 1, so the auto-save order differs from the adding
		// order.
		click(R.id.downBtn);
		// Cleared so that only the binds after the pause are counted.
		bound.clear();
		app.editor.pause();
		app.frame();
		// the frame draws the layers, then the auto-save draws them again in the same order
		assertEquals(6, bound.size());
		assertEquals(bound.subList(0, 3), bound.subList(3, 6));
		File saved = new File(editor.getFilesDir(), "AutoSave/temp.png");
		assertTrue(saved.isFile());
		assertTrue(preferences.getBol(editor, "isAutoSavedImageAvailable", false));
		next = new AppHarness();
		next.startMain();
		// The restarted MainActivity offers the auto-saved picture; the positive button opens it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// The Editor that answer started is built and given its surface and first frame.
		next.openEditor(shadowOf(next.main.get()).getNextStartedActivity());
		assertEquals(saved.getPath(), next.editor.get().imagPath);
		assertEquals(saved.getPath(), next.renderer().layersHash.get(0L).boundTextureImagePath);
	}

	WebView openInfo() {
		click(R.id.infoBtn);
		// The Info activity is built from the intent that the button started.
		Info info = Robolectric.buildActivity(Info.class, shadowOf(editor).getNextStartedActivity()).setup().get();
		return (WebView) info.findViewById(R.id.infoWeb);
	}

	@Test
	public void infoBtnOpensPhonePageAndLetsOnlyTutorialLinksLoad() {
		WebView web = openInfo();
		assertEquals("http://www.tutorial-site.example/tutorials/free/iphone/index.html", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// false lets the WebView load the address itself. The host is matched without regard to
		// case and may be a subdomain of the tutorial site.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://Docs.Tutorial-Site.example/a"));
		// A host that merely ends with the site's name, with no dot before it, is kept from
		// loading, and so is a scheme other than http or https.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://xtutorial-site.example/"));
		assertTrue(client.shouldOverrideUrlLoading(web, "ftp://tutorial-site.example/"));
	}

	@Test
	@Config(qualifiers = "w1200dp-h1800dp")
	public void infoOnLargeScreenOpensTabletPage() {
		assertEquals("http://www.tutorial-site.example/tutorials/free/ipad/index.html",
				shadowOf(openInfo()).getLastLoadedUrl());
	}
}
