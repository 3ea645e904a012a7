/*
 * Runs the image database end to end against a local Parse Server, whose address and keys come
 * from stubs/parse-server/config.json. seed clears the in-memory stores and every static Purchased
 * flag, starts MainActivity, deletes the categories and images a previous run left under MARK,
 * then saves one pack with two subcategories and two rose images. Tests go from the Editor's
 * database button through the chooser into IDBSubCategory (purchase, download) and IDbItems (lock,
 * preview, select), passing each activity's result back down by hand. await idles the main looper
 * between checks, because Parse's callbacks arrive there. MainActivity.mHelper.markPurchased makes
 * a SKU count as bought.
 */
package com.alleza.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The image database against the local Parse Server: packs, purchase, download, items, select into a layer. */
@RunWith(RobolectricTestRunner.class)
public class ImageDatabaseTest {

	/**
	 * MARK is saved as every test category's type, so seed deletes only the rows this test
	 * created.
	 */
	static final String PACK = "Flower Pack", MARK = "image-database-test";
	final AppHarness app = new AppHarness();
	ParseObject pack, roses, tulips;
	Editor editor;
	Intent packIntent, itemsIntent;

	@Before
	public void seed() throws Exception {
		ItemsStore.getItemsStore().getItemsHash().clear();
		SubCategoryStore.getSubCategoryStore().getSubCatHash().clear();
		// setBoolean(null, ...) works only on static boolean fields, which every public field
		// ending in Purchased must be.
		for (Field flag : ApplicationSession.class.getFields()) {
			if (flag.getName().endsWith("Purchased")) {
				flag.setBoolean(null, false);
			}
		}
		app.startMain();
		ParseQuery<ParseObject> mine = ParseQuery.getQuery("Category").whereEqualTo("type", MARK);
		// Images are deleted first, because they are found through their category; once the
		// categories are gone, the inner query would match nothing.
		ParseObject.deleteAll(ParseQuery.getQuery("Image").whereMatchesQuery("category", mine).find());
		ParseObject.deleteAll(mine.find());
		pack = category(PACK, null);
		roses = category("Roses", pack);
		tulips = category("Tulips", pack);
		for (String name : new String[] { "rose1", "rose2" }) {
			ParseObject image = new ParseObject("Image");
			image.put("name", name);
			image.put("category", roses);
			image.put("image", png(name));
			image.save();
		}
	}

	@After
	public void close() {
		app.close();
	}

	ParseObject category(String name, ParseObject parent) throws Exception {
		ParseObject cat = new ParseObject("Category");
		cat.put("name", name);
		cat.put("productPrice", "$0.99");
		cat.put("desccription", name);
		cat.put("productIdentifier", name);
		cat.put("texture", false);
		cat.put("type", MARK);
		// Every category gets the same 3x2 picture as its thumb.
		cat.put("thumb", png("thumb"));
		if (parent != null) {
			cat.put("parent", parent);
		}
		cat.save();
		return cat;
	}

	static ParseFile png(String name) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 3 px wide, which is how the thumbnail wait later recognises this picture.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		ParseFile file = new ParseFile(name + ".png", out.toByteArray());
		// Uploads the file before it is returned, so the objects that reference it can be saved.
		file.save();
		return file;
	}

	/** A request to the local Parse Server with the master key of its config, with body unless null; it must succeed. */
	static String master(String method, String path, String body) throws Exception {
		// The config is read on every call, relative to the working directory.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/parse-server/config.json")), "UTF-8"));
		HttpURLConnection http = (HttpURLConnection) new URL(config.getString("serverURL") + "/" + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("X-Parse-Application-Id", config.getString("appId"));
		// The master key lets the request change the class schema that the app's own client
		// cannot.
		http.setRequestProperty("X-Parse-Master-Key", config.getString("masterKey"));
		http.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			http.setDoOutput(true);
			http.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// The response message becomes the failure text for any status of 300 or more.
		assertTrue(http.getResponseMessage(), http.getResponseCode() < 300);
		return new String(http.getInputStream().readAllBytes(), "UTF-8");
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// 20 s, which is less than the SDK's retry time, so a test that waits out a failed request
		// passes its own limit.
		await(done, 20000);
	}

	/** The Parse SDK retries a failed request for up to about 30 s before it gives up. */
	static void await(BooleanSupplier done, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// Idles once before the first check and again after each sleep, so callbacks that were
		// posted meanwhile run before the next check.
		for (AppHarness.idle(); !done.getAsBoolean(); AppHarness.idle()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHarness.idle();
	}

	/** The Editor's database button: the chooser lists the main categories; the pack is picked. */
	Intent choosePack() throws Exception {
		// The Editor is opened once per test and reused by later choosePack calls.
		if (editor == null) {
			editor = app.openPicture(AppHarness.writePicture(new File(context().getCacheDir(), "photo.png"), 40, 30, Color.GREEN));
		}
		// The dialog shown before the click, so that the wait notices a new one.
		final AlertDialog before = alert();
		editor.findViewById(R.id.database).performClick();
		// Waits for a new, showing dialog with an item list, which is filled after the categories
		// load.
		await(() -> alert() != before && alert().isShowing() && alert().getListView() != null);
		// lastIndexOf takes the last entry named PACK if the list repeats the name.
		int index = Arrays.asList(shadowOf(alert()).getItems()).lastIndexOf(PACK);
		assertTrue(index >= 0);
		shadowOf(alert()).clickOnItem(index);
		// Kept in packIntent so that later tests can start the pack's activity again or pass its
		// result back.
		return packIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
	}

	Context context() {
		return app.main.get();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	IDBSubCategory openPack() throws Exception {
		IDBSubCategory sub = start(IDBSubCategory.class, choosePack());
		await(() -> sub.catListView.getAdapter() != null);
		return sub;
	}

	/** The list's cell whose text view shows name, as its adapter makes it. */
	static View cell(AdapterView<?> list, int textId, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh cell on each call, so each cell's
			// text matches the adapter's current data.
			View cell = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) cell.findViewById(textId)).getText().toString())) {
				return cell;
			}
		}
		throw new AssertionError("no " + name);
	}

	static View subCell(IDBSubCategory sub, String name) {
		return cell(sub.catListView, R.id.catCell_description, name);
	}

	static void purchase(IDBSubCategory sub) {
		// The restore button is the one that shows the price; tapping it and confirming runs the
		// purchase.
		sub.findViewById(R.id.restore).performClick();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
	}

	IDbItems openItems(IDBSubCategory sub, String name) throws Exception {
		subCell(sub, name).findViewById(R.id.catCell_mainView).performClick();
		itemsIntent = shadowOf(sub).getNextStartedActivityForResult().intent;
		IDbItems items = start(IDbItems.class, itemsIntent);
		await(() -> items.itemGrid.getAdapter() != null);
		return items;
	}

	static View item(IDbItems items, String name) {
		return cell(items.itemGrid, R.id.itemCell_name, name);
	}

	ConnectivityManager network() {
		return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void databaseButtonListsMainCategoriesFromParseThenFromTheDatabase() throws Exception {
		Intent intent = choosePack();
		assertEquals(pack.getObjectId(), intent.getStringExtra("catId"));
		assertEquals(PACK, intent.getStringExtra("catName"));
		assertEquals("$0.99", intent.getStringExtra("catPrice"));
		// The pack is renamed on the server only. lastIndexOf still finds PACK in the second
		// chooser, so that list came from the stored copy.
		pack.put("name", "Renamed");
		pack.save();
		assertEquals(pack.getObjectId(), choosePack().getStringExtra("catId"));
	}

	@Test
	public void subCategoriesComeFromParseThenFromTheDatabaseOffline() throws Exception {
		IDBSubCategory sub = openPack();
		assertEquals(2, sub.catListView.getAdapter().getCount());
		assertNotNull(subCell(sub, "Tulips"));
		roses.put("name", "Renamed");
		roses.save();
		// Emptying the in-memory store and dropping the network leaves only the database to supply
		// the subcategories.
		SubCategoryStore.getSubCategoryStore().getSubCatHash().clear();
		shadowOf(network()).setActiveNetworkInfo(null);
		sub = start(IDBSubCategory.class, packIntent);
		assertNotNull(subCell(sub, "Roses"));
		assertEquals(2, sub.catListView.getAdapter().getCount());
	}

	@Test
	public void offlineWithNoneStoredShowsNetworkErrorWithRetryAndCancel() throws Exception {
		// The chooser runs, but the pack's subcategories are never fetched, so none are stored
		// when it opens offline.
		choosePack();
		NetworkInfo online = network().getActiveNetworkInfo();
		shadowOf(network()).setActiveNetworkInfo(null);
		IDBSubCategory sub = start(IDBSubCategory.class, packIntent);
		assertEquals(sub.getString(R.string.network_error_title), shadowOf(alert()).getTitle());
		// The negative button gives up and finishes the activity.
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(sub.isFinishing());
		IDBSubCategory again = start(IDBSubCategory.class, packIntent);
		shadowOf(network()).setActiveNetworkInfo(online);
		// The positive button retries once the network is back, and the retry fetches both
		// subcategories.
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		await(() -> again.catListView.getAdapter() != null);
		assertEquals(2, again.catListView.getAdapter().getCount());
		assertFalse(again.isFinishing());
	}

	@Test
	public void purchaseAnswersUnpaidUntilTheSkuIsBoughtThenOffersDownloads() throws Exception {
		IDBSubCategory sub = openPack();
		TextView price = (TextView) sub.findViewById(R.id.restore);
		assertEquals("$0.99", price.getText().toString());
		purchase(sub);
		// Before the SKU is bought, the purchase ends in an error message and the subcategories
		// offer no download.
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith("Error: Error purchasing: "));
		assertEquals(View.GONE, subCell(sub, "Roses").findViewById(R.id.catCell_buyBtn).getVisibility());
		// Marks the pack's SKU as bought, so the next purchase succeeds.
		MainActivity.mHelper.markPurchased(ApplicationSession.SKU_FLOWER_PACK);
		purchase(sub);
		assertEquals("Thank you for purchasing " + PACK, shadowOf(alert()).getMessage().toString());
		assertEquals(View.GONE, price.getVisibility());
		for (String name : new String[] { "Roses", "Tulips" }) {
			TextView download = (TextView) subCell(sub, name).findViewById(R.id.catCell_buyBtn);
			assertEquals(View.VISIBLE, download.getVisibility());
			assertEquals("Download", download.getText().toString());
		}
	}

	@Test
	public void everyPackNameHasItsOwnSkuAndPurchasedFlag() {
		String[] packs = { "HardScape Pack", "Tree Pack", "Water Feature Pack", "Grass/Groundcover Pack", "Planter Pack",
				"Shrub Pack", "Flower Pack", "Tropical/Cactus Pack", "Holiday Image Pack" };
		// Gives SubCategoryStore an empty entry for Other before the activity starts.
		SubCategoryStore.getSubCategoryStore().getSubCatHash().put("Other", new ArrayList<CategoryModel>());
		IDBSubCategory sub = start(IDBSubCategory.class, new Intent().putExtra("catName", "Other"));
		// A name outside the pack list gets the empty SKU.
		assertEquals("", sub.getCategorySKU());
		// Starting with the empty string, each add fails if a pack maps to "" or to another pack's
		// SKU.
		Set<String> skus = new HashSet<String>(Arrays.asList(""));
		for (int i = 0; i < packs.length; i++) {
			sub.catName = packs[i];
			assertTrue(skus.add(sub.getCategorySKU()));
			MainActivity.mHelper.markPurchased(sub.getCategorySKU());
			// Confirming the purchase dialog for the bought SKU sets that pack's Purchased flag.
			sub.purchaseDialog();
			click(alert(), DialogInterface.BUTTON_POSITIVE);
			for (int j = 0; j < packs.length; j++) {
				sub.catName = packs[j];
				// categoryPaid is reset before each check, so it reflects only that pack's flag.
				// With i = 2, packs 0 to 2 read as paid and 3 to 8 as unpaid.
				sub.categoryPaid = false;
				sub.setCategoryIsPaid();
				assertEquals(packs[j], j <= i, sub.categoryPaid);
			}
		}
	}

	static ProgressDialog download(IDBSubCategory sub, String name) {
		subCell(sub, name).findViewById(R.id.catCell_buyBtn).performClick();
		// The click is expected to show a ProgressDialog as its latest dialog.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void downloadSavesTheImagesWhereItemsFindThem() throws Exception {
		IDBSubCategory sub = openPack();
		MainActivity.mHelper.markPurchased(ApplicationSession.SKU_FLOWER_PACK);
		purchase(sub);
		// while clients may not find images, the download ends with the error instead of its dialog left up
		JSONObject schema = new JSONObject(master("GET", "schemas/Image", null)), permissions = schema.getJSONObject("classLevelPermissions");
		String before = new JSONObject().put("classLevelPermissions", new JSONObject(permissions.toString())).toString();
		// An empty find permission means no client may query Image.
		master("PUT", "schemas/Image", new JSONObject().put("classLevelPermissions", permissions.put("find", new JSONObject())).toString());
		try {
			ProgressDialog failed = download(sub, "Roses");
			await(() -> !failed.isShowing());
			assertEquals(sub.getString(R.string.error_in_getting_data), ShadowToast.getTextOfLatestToast());
		} finally {
			// Runs even when the assertions fail, so the server's permissions are restored in
			// every case.
			master("PUT", "schemas/Image", before);
		}
		ProgressDialog progress = download(sub, "Roses");
		await(() -> !progress.isShowing());
		// The message keeps the last count, 2 of 2.
		assertEquals("Downloading 2 of 2", shadowOf(progress).getMessage().toString());
		// 2 is the number of Roses' images that isCategoryDownloaded finds on disk.
		assertEquals(2, Utils.isCategoryDownloaded("." + PACK + "/.Roses", sub));
		assertEquals(View.GONE, subCell(sub, "Roses").findViewById(R.id.catCell_buyBtn).getVisibility());
		// one of two images of Tulips has no file on the server: Tulips is not marked downloaded
		ParseObject tulip = new ParseObject("Image");
		tulip.put("name", "tulip1");
		tulip.put("category", tulips);
		tulip.put("image", png("tulip1"));
		tulip.save();
		// Sent through the REST API with the master key. The image refers to a file name that was
		// never uploaded, so its download fails.
		master("POST", "classes/Image", "{\"name\":\"tulip2\",\"image\":{\"__type\":\"File\",\"name\":\"no-tulip2.png\"},"
				+ "\"category\":{\"__type\":\"Pointer\",\"className\":\"Category\",\"objectId\":\"" + tulips.getObjectId() + "\"}}");
		ProgressDialog partial = download(sub, "Tulips");
		// 60 s, because the SDK retries the missing file for up to about 30 s.
		await(() -> !partial.isShowing(), 60000);
		// Only tulip1 arrives, so the count is 1 and the download button stays.
		assertEquals(1, Utils.isCategoryDownloaded("." + PACK + "/.Tulips", sub));
		assertEquals(View.VISIBLE, subCell(sub, "Tulips").findViewById(R.id.catCell_buyBtn).getVisibility());
		IDbItems items = openItems(sub, "Roses");
		for (String name : new String[] { "rose1", "rose2" }) {
			// Both roses' files are on disk, so neither item shows its lock.
			assertEquals(View.GONE, item(items, name).findViewById(R.id.itemCell_lock).getVisibility());
		}
	}

	@Test
	public void itemsAreLockedUntilOnDiskThenPreviewSelectAddsATopLayer() throws Exception {
		IDBSubCategory sub = openPack();
		IDbItems items = openItems(sub, "Roses");
		View rose = item(items, "rose1");
		ImageView thumb = (ImageView) rose.findViewById(R.id.itemCell_image);
		// The thumbnail loads asynchronously; the wait ends when a bitmap 3 px wide, the uploaded
		// picture's size, is shown.
		await(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 3);
		assertEquals(View.VISIBLE, rose.findViewById(R.id.itemCell_lock).getVisibility());
		rose.findViewById(R.id.itemCell_mainView).performClick();
		assertEquals(items.getString(R.string.not_purchased_yet), ShadowToast.getTextOfLatestToast());
		// the items are kept in ItemsStore: the next visit doesn't ask Parse, whose images are gone
		ParseObject.deleteAll(ParseQuery.getQuery("Image").whereEqualTo("category", roses).find());
		// The path a download uses for rose1; writing it by hand unlocks the item without the
		// server.
		File file = new File(Utils.getExternalFolder(), "." + PACK + "/.Roses/.rose1.png");
		file.getParentFile().mkdirs();
		AppHarness.writePicture(file, 8, 6, Color.BLUE);
		items = openItems(sub, "Roses");
		View open = item(items, "rose1").findViewById(R.id.itemCell_mainView);
		PreviewDialog preview = preview(open);
		Bitmap shown = preview.bitmap;
		// Cancel recycles the preview's bitmap and leaves the items screen open.
		preview.cancel.performClick();
		AppHarness.idle();
		assertTrue(shown.isRecycled());
		assertFalse(items.isFinishing());
		preview(open).select.performClick();
		AppHarness.idle();
		assertTrue(items.isFinishing());
		// Select finishes the items screen with the file's path under imagePath.
		assertEquals(file.getPath(), shadowOf(items).getResultIntent().getStringExtra("imagePath"));
		// Each result is passed down by hand: from IDbItems to IDBSubCategory, then from
		// IDBSubCategory to the Editor, with the sub-activity's own result code.
		shadowOf(sub).receiveResult(itemsIntent, Activity.RESULT_OK, shadowOf(items).getResultIntent());
		shadowOf(editor).receiveResult(packIntent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		// The Editor adds the layer on the next frame, as key 1, which is on top and selected.
		app.frame();
		assertEquals(2, app.renderer().layersHash.size());
		assertEquals(1, ApplicationSession.topLayer);
		assertEquals(1, ApplicationSession.selectedLayer);
		assertEquals(file.getPath(), app.renderer().layersHash.get(1L).boundTextureImagePath);
	}

	static PreviewDialog preview(View item) throws Exception {
		item.performClick();
		PreviewDialog preview = (PreviewDialog) ShadowDialog.getLatestDialog();
		// The select button is enabled only once the preview has loaded, so the wait returns a
		// usable preview.
		await(() -> preview.select.isEnabled());
		return preview;
	}
}
