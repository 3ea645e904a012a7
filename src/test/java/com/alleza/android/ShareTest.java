package com.alleza.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The Editor's share button: save to album, email, Facebook photo; and FacebookShare's status post. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	Context context = RuntimeEnvironment.getApplication();
	AppHarness app = new AppHarness(new AppHarness.HalfRed());

	@Before
	public void reset() {
		// ApplicationSession and posts are statics that outlive a test in the same JVM, and later
		// tests read posts from index 0, so both are cleared first.
		ApplicationSession.saveImage = false;
		ApplicationSession.saveCurrentGlSurface = false;
		AsyncFacebookRunner.posts.clear();
	}

	@After
	public void close() {
		app.close();
	}

	/**
	 * A 40 x 30 green picture is opened only on the first call for this harness, so a second call
	 * in the same test reuses the open Editor. idleFor moves the main looper's clock two seconds
	 * ahead, so tasks posted with a delay up to that run now.
	 */
	void share(int button) throws Exception {
		if (app.editor == null) {
			app.openPicture(AppHarness.writePicture(new File(context.getCacheDir(), "p.png"), 40, 30, Color.GREEN));
		}
		app.editor.get().findViewById(R.id.share).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		app.frame();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s of real time (10_000_000_000 ns), idling the harness
		// between polls so results handed back from background threads get delivered. The
		// condition is read once more after the loop, so a timeout fails the assertion.
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end;) {
			Thread.sleep(20);
			AppHarness.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The surface as captured: its size, its bottom (GL's first rows) red and its top blue. */
	static void assertSurface(Bitmap b) {
		assertTurned(b, false, null);
		// Masking with 0xf0f0f0 drops alpha and each channel's low four bits, so small rounding
		// still passes: 0xf00000 means red near full with green and blue under 16. For a height of
		// 100 the rows read are 90, near the bottom, and 10, near the top.
		assertEquals(0xf00000, b.getPixel(b.getWidth() / 2, b.getHeight() * 9 / 10) & 0xf0f0f0);
		assertEquals(0xf0, b.getPixel(b.getWidth() / 2, b.getHeight() / 10) & 0xf0f0f0);
	}

	/** The surface's size, its sides swapped when turned; last rotated by degrees (Robolectric records it). */
	static void assertTurned(Bitmap b, boolean turned, String degrees) {
		int w = ApplicationSession.glScreenWidth, h = ApplicationSession.glScreenHeight;
		assertEquals(turned ? h : w, b.getWidth());
		assertEquals(turned ? w : h, b.getHeight());
		if (degrees != null) {
			String done = shadowOf(b).getDescription();
			// lastIndexOf gives -1 when no rotation was recorded, and startsWith at -1 is false,
			// so an unturned bitmap fails; for -90.0 the last entry must read "rotate -90.0]".
			assertTrue(done.startsWith("rotate " + degrees + "]", done.lastIndexOf("rotate ")));
		}
	}

	/**
	 * Tests pass 0 for a session that uploads accept and 1 for one that they treat as expired.
	 */
	void session(long expires) {
		Facebook facebook = new Facebook("app");
		facebook.setAccessToken("token");
		facebook.setAccessExpires(expires);
		SessionStore.save(facebook, context);
	}

	static Bitmap shown(Dialog picture) {
		return ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.imageView_pic)).getDrawable()).getBitmap();
	}

	static Bitmap rotate(Dialog picture, int button) throws InterruptedException {
		Bitmap before = shown(picture);
		picture.findViewById(button).performClick();
		// Waits on identity, not content: the turn counts as done only once the image view holds a
		// different Bitmap object.
		await(() -> shown(picture) != before);
		return shown(picture);
	}

	@Test
	public void saveToAlbumWritesSurfaceAsPngOutsideApp() throws Exception {
		share(R.id.saveToAlbum);
		File[] saved = Utils.getExternalFolder().listFiles();
		assertEquals(1, saved.length);
		assertSurface(BitmapFactory.decodeFile(saved[0].getPath()));
		assertEquals(context.getString(R.string.image_saved_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailImageWritesImagePngAndStartsChooser() throws Exception {
		share(R.id.emailImage);
		File file = new File(Utils.getExternalFolder(), "image.png");
		assertSurface(BitmapFactory.decodeFile(file.getPath()));
		Intent chooser = shadowOf(app.editor.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(context.getString(R.string.send_email_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Share using Facebook: the captured surface shows; turn it with button and upload: the photo posted. */
	Bundle turnAndUpload(int button, String degrees) throws Exception {
		share(R.id.shareUsingFB);
		Dialog picture = ShadowDialog.getLatestDialog();
		// The dialog must show the very bitmap held in ApplicationSession.currentGlSurface, not a
		// copy.
		assertSame(ApplicationSession.currentGlSurface, shown(picture));
		assertSurface(shown(picture));
		assertTurned(rotate(picture, button), true, degrees);
		// Counting first lets a second call in the same test read its own post at index n, which
		// is then 1.
		int n = AsyncFacebookRunner.posts.size();
		picture.findViewById(R.id.button_upload_pic).performClick();
		await(() -> AsyncFacebookRunner.posts.size() > n);
		byte[] photo = AsyncFacebookRunner.posts.get(n).getByteArray("photo");
		// degrees is null because a bitmap decoded from the uploaded bytes keeps no record of the
		// turn, only its swapped sides.
		assertTurned(BitmapFactory.decodeByteArray(photo, 0, photo.length), true, null);
		return AsyncFacebookRunner.posts.get(n);
	}

	@Test
	public void facebookPictureTurnsLeftAndRightAndUploadsItTurnedWithEmptyCaption() throws Exception {
		session(0);
		assertEquals("", turnAndUpload(R.id.imageView_left, "-90.0").getString("message"));
		turnAndUpload(R.id.imageView_right, "90.0");
	}

	@Test
	public void uploadWithSessionPostsPhotoWithCaption() throws Exception {
		session(0);
		share(R.id.shareUsingFB);
		Dialog picture = ShadowDialog.getLatestDialog();
		((EditText) picture.findViewById(R.id.editText_pictext)).setText("At the lake");
		picture.findViewById(R.id.button_upload_pic).performClick();
		await(() -> context.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(picture.isShowing());
		Bundle post = AsyncFacebookRunner.posts.get(0);
		assertEquals("me/photos", post.getString("path"));
		assertEquals("At the lake", post.getString("message"));
		byte[] photo = post.getByteArray("photo");
		assertSurface(BitmapFactory.decodeByteArray(photo, 0, photo.length));
	}

	@Test
	public void uploadWithExpiredSessionSignsInWithoutPostingAndKeepsDialog() throws Exception {
		session(1);
		share(R.id.shareUsingFB);
		Dialog picture = ShadowDialog.getLatestDialog();
		picture.findViewById(R.id.button_upload_pic).performClick();
		// The name appearing in the facebook-session preferences is what marks sign-in as finished
		// here.
		await(() -> context.getSharedPreferences("facebook-session", 0).contains("name"));
		assertEquals(Facebook.localUserName, context.getSharedPreferences("facebook-session", 0).getString("name", null));
		assertTrue(SessionStore.restore(new Facebook("app"), context));
		assertTrue(picture.isShowing());
		assertTrue(AsyncFacebookRunner.posts.isEmpty());
	}

	@Test
	public void shareMsgSignsInThenPostsKeptTextThenPostsWithSession() throws Exception {
		MainActivity main = app.startMain();
		new FacebookShare(main).shareMsg("Hello");
		// With no stored session, shareMsg signs in first. shownToastCount keeps counting through
		// the whole test, so this call waits for two toasts and the next waits for three.
		await(() -> AsyncFacebookRunner.posts.size() == 1 && ShadowToast.shownToastCount() == 2);
		assertTrue(SessionStore.restore(new Facebook("app"), context));
		new FacebookShare(main).shareMsg("Again");
		await(() -> AsyncFacebookRunner.posts.size() == 2 && ShadowToast.shownToastCount() == 3);
		assertEquals("me/feed", AsyncFacebookRunner.posts.get(0).getString("path"));
		assertEquals("Hello", AsyncFacebookRunner.posts.get(0).getString("message"));
		assertEquals("Again", AsyncFacebookRunner.posts.get(1).getString("message"));
		assertEquals(context.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareMsgOfflineShowsNetworkError() throws Exception {
		MainActivity main = app.startMain();
		// A null active network makes the connectivity check report none, so shareMsg neither
		// signs in nor posts.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new FacebookShare(main).shareMsg("Hello");
		AppHarness.idle();
		assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertFalse(SessionStore.restore(new Facebook("app"), context));
		assertTrue(AsyncFacebookRunner.posts.isEmpty());
	}
}
