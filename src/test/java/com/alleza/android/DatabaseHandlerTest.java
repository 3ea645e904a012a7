/*
 * Checks DatabaseHandler's category table under Robolectric. Main categories (null parent) and
 * subcategories are fetched apart, adding a category whose objectId is already stored replaces its
 * row, and a parent id holding quote syntax matches nothing.
 */
package com.alleza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	private static CategoryModel category(String objectId, String name, String parent) {
		CategoryModel category = new CategoryModel();
		category.objectId = objectId;
		category.name = name;
		category.parent = parent;
		category.price = "$0.99";
		category.texture = true;
		return category;
	}

	@Test
	public void mainAndSubCategoriesAreStoredApartAndReplacedByObjectId() {
		// Set before the first getInstance call, which takes the handler from this application
		// context.
		ApplicationSession.mainContext = RuntimeEnvironment.getApplication();
		DatabaseHandler db = DatabaseHandler.getInstance();
		db.addCategory(category("m1", "Tree Pack", null));
		db.addCategory(category("m2", "Flower Pack", null));
		db.addCategory(category("s1", "Palms", "m1"));
		db.addCategory(category("s2", "Roses", "m2"));
		// Reuses objectId s1 with a new name, so the later assertions expect one row under m1,
		// named Palm trees.
		db.addCategory(category("s1", "Palm trees", "m1"));

		// With true, the first argument does not narrow the result: both main packs come back for
		// an unrelated id.
		ArrayList<CategoryModel> main = db.getCategories("anything", true);
		assertEquals(2, main.size());
		ArrayList<CategoryModel> trees = db.getCategories("m1", false);
		assertEquals(1, trees.size());
		assertEquals("Palm trees", trees.get(0).name);
		assertEquals("m1", trees.get(0).parent);
		assertTrue(trees.get(0).texture);
		// The quoted text is matched as one whole parent id, so it returns no rows instead of
		// every row.
		assertEquals(0, db.getCategories("m1' OR '1'='1", false).size());
	}
}
