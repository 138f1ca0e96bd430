/*
 * Exercises AppWallImageLoader under Robolectric: view loads, gift loads, string loads, direct
 * network downloads and cache clearing. Before each test, setUp empties the loader's memory cache
 * and starts a fresh server on a free port; tearDown stops it. The icon URL gets a nanoTime
 * suffix, so its disk-cache file and its entry in the shared AppWallData singleton are new for
 * each test. Tests count server hits to tell cache reads from downloads. waitFor runs the main
 * looper so that view updates the loader posts there take effect.
 */
package com.prisario.appwall.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.prisario.appwall.AppWallData;
import com.prisario.appwall.GiftEntity;
import com.prisario.appwall.GiftShowEntity;
import com.prisario.appwall.R;
import com.prisario.appwall.util.GiftUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

// The loader's public calls against an image server on 127.0.0.1: "/icon..." is a 12x7 PNG, the rest 404.
@RunWith(RobolectricTestRunner.class)
public class AppWallImageLoaderTest {

	private HttpServer mServer;
	/**
	 * Counts every request the server handles, 404s included; JUnit builds a new test instance per
	 * test, so each test starts at zero.
	 */
	private AtomicInteger mRequests = new AtomicInteger();
	/**
	 * The PNG bytes, both served over HTTP and written straight to cache files by tests.
	 */
	private byte[] mPng;
	private String mIcon;
	/**
	 * Any path not starting with "/icon" gets a 404.
	 */
	private String mMissing;

	@Before
	public void setUp() throws Exception {
		// Makes Robolectric's decoder reject bytes that are not a real image, so the three-byte
		// file in the broken-file test decodes to nothing.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Without this, a bitmap held in memory from an earlier test could be returned without
		// touching disk or network.
		AppWallImageLoader.clearCache();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		mPng = out.toByteArray();
		// Port 0 lets the system pick a free port; the real one is read back when building the
		// base URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			mRequests.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().startsWith("/icon");
			// A length of -1 tells HttpServer there is no body, as for a 404.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? mPng.length : -1);
			if (found) {
				// "?slow" sends the image in two halves, so a download is still writing when another starts.
				boolean slow = "slow".equals(exchange.getRequestURI().getQuery());
				exchange.getResponseBody().write(mPng, 0, slow ? mPng.length / 2 : mPng.length);
				if (slow) {
					exchange.getResponseBody().flush();
					sleep(300);
					exchange.getResponseBody().write(mPng, mPng.length / 2, mPng.length - mPng.length / 2);
				}
			}
			exchange.close();
		});
		// A thread pool lets the slow response and a second request be served at the same time
		// instead of one after the other.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mIcon = base + "/icon" + System.nanoTime() + ".png";
		mMissing = base + "/missing.png";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void loadShowsPlaceholderThenDownloadedBitmap() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		AppWallImageLoader.load(view, mIcon);
		// The placeholder is set at once, before any download finishes.
		assertPlaceholder(view);
		waitFor(() -> AppWallData.getInstance().getSwitchData().contains(mIcon));
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(12, shown.getWidth());
		assertEquals(7, shown.getHeight());
		assertTrue(new File(GiftUtils.getImagePath(mIcon)).exists());
		// Exactly one request: the download happened once and was not repeated.
		assertEquals(1, mRequests.get());
	}

	@Test
	public void loadFromDiskCostsNoRequestAndBrokenFileKeepsPlaceholder() throws Exception {
		// The query gives a different URL, so a separate cache file holds the three junk bytes.
		String broken = mIcon + "?broken";
		write(GiftUtils.getImagePath(mIcon), mPng);
		write(GiftUtils.getImagePath(broken), new byte[] { 1, 2, 3 });
		int switched = AppWallData.getInstance().getSwitchData().size();
		ImageView brokenView = new ImageView(RuntimeEnvironment.getApplication());
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// Both decode in turn on one thread, so the broken one is done once the good one shows.
		AppWallImageLoader.load(brokenView, broken);
		AppWallImageLoader.load(view, mIcon);
		waitFor(() -> !isPlaceholder(view));
		assertPlaceholder(brokenView);
		// Zero requests: disk hits, even an undecodable one, do not fall back to the network.
		assertEquals(0, mRequests.get());
		// Loads from disk do not add switch entries; only downloads do.
		assertEquals(switched, AppWallData.getInstance().getSwitchData().size());
	}

	@Test
	public void loadDropsResultForRetaggedViewAndIgnoresEmptyUrl() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		AppWallImageLoader.load(view, mIcon);
		// Retagging the view before the download ends makes the loader drop the result, so the
		// placeholder stays.
		view.setTag("another url");
		waitFor(() -> AppWallData.getInstance().getSwitchData().contains(mIcon));
		assertPlaceholder(view);

		ImageView empty = new ImageView(RuntimeEnvironment.getApplication());
		AppWallImageLoader.load(empty, "");
		long end = System.currentTimeMillis() + 500;
		// There is nothing to wait on, so this just runs the looper for 500 ms to let any posted
		// update show up.
		waitFor(() -> System.currentTimeMillis() > end);
		assertPlaceholder(empty);
	}

	@Test
	public void loadBitmapFromNetKeepsOnlyWholeFiles() throws Exception {
		String path = GiftUtils.getImagePath(mIcon);
		assertTrue(AppWallImageLoader.loadBitmapFromNet(mIcon));
		assertTrue(new File(path).exists());
		// The second call finds the file already on disk, so the request count stays at one.
		assertTrue(AppWallImageLoader.loadBitmapFromNet(mIcon));
		assertEquals(1, mRequests.get());

		String missing = GiftUtils.getImagePath(mMissing);
		assertFalse(AppWallImageLoader.loadBitmapFromNet(mMissing));
		assertFalse(new File(missing).exists());
		// A failed download leaves behind neither the cache file nor the per-thread temp file.
		assertFalse(new File(missing + "." + Thread.currentThread().getId() + ".temp").exists());
		assertFalse(AppWallImageLoader.loadBitmapFromNet(""));

		String slow = mIcon + "?slow";
		Thread first = new Thread(() -> AppWallImageLoader.loadBitmapFromNet(slow));
		first.start();
		// The 100 ms head start puts the first download in the middle of its 300 ms pause when the
		// second one begins.
		sleep(100);
		assertTrue(AppWallImageLoader.loadBitmapFromNet(slow));
		first.join();
		// Width 12 proves the cache file holds the whole image, not the first half.
		assertEquals(12, AppWallImageLoader.load(slow).getWidth());
	}

	@Test
	public void loadWithoutViewDownloadsToDisk() {
		AppWallImageLoader.load(null, mIcon);
		waitFor(() -> new File(GiftUtils.getImagePath(mIcon)).exists());
	}

	@Test
	public void loadGiftSetsLoadedWhenPictureCanBeHad() {
		GiftShowEntity served = new GiftShowEntity(new GiftEntity(mIcon));
		GiftShowEntity missing = new GiftShowEntity(new GiftEntity(mMissing));
		missing.setLoaded(true);
		AppWallImageLoader.load(served);
		AppWallImageLoader.load(missing);
		// The missing gift starts as loaded, so seeing it go false shows that a failed download
		// clears the flag.
		waitFor(() -> served.isLoaded() && !missing.isLoaded());
		assertTrue(new File(GiftUtils.getImagePath(mIcon)).exists());
	}

	@Test
	public void loadStringReadsOnlyCaches() throws Exception {
		// load(String) returns null when neither cache has the image, and never downloads it.
		assertNull(AppWallImageLoader.load(mIcon));
		write(GiftUtils.getImagePath(mIcon), mPng);
		assertEquals(12, AppWallImageLoader.load(mIcon).getWidth());
		assertEquals(0, mRequests.get());
	}

	@Test
	public void clearCacheRecyclesAndLaterLoadDecodesAgain() throws Exception {
		write(GiftUtils.getImagePath(mIcon), mPng);
		Bitmap first = AppWallImageLoader.load(mIcon);
		AppWallImageLoader.clearCache();
		// clearCache recycles the bitmaps it held, so a later load must decode a new one.
		assertTrue(first.isRecycled());
		Bitmap second = AppWallImageLoader.load(mIcon);
		assertNotSame(first, second);
		assertFalse(second.isRecycled());
	}

	private static boolean isPlaceholder(ImageView view) {
		// Checks which resource the view's drawable was created from, rather than comparing
		// drawables.
		return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.gift_default_icon;
	}

	private static void assertPlaceholder(ImageView view) {
		assertTrue(isPlaceholder(view));
	}

	private static void write(String path, byte[] data) throws Exception {
		// The cache folder may not exist yet in a fresh test environment.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}

	/**
	 * Polls for up to 10 s, running queued main-looper tasks and sleeping 10 ms each round, and
	 * fails with "timed out" after that.
	 */
	private static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
	}

	/**
	 * Rethrows an interrupt unchecked, so the server handler and the lambdas can call this.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
