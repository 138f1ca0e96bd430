/*
 * Loads app-wall images by URL through three tiers: an in-memory map of soft references, a file on
 * disk at the path GiftUtils.getImagePath gives for the URL, and an HTTP download. load(ImageView,
 * String) answers from memory at once and otherwise queues a LoadTask, which decodes the disk file
 * or calls loadBitmapFromNet, then caches the bitmap and shows it. GiftShowTask only makes sure
 * the file is on disk and passes the outcome to its entity. The executors and mCache are static,
 * so every caller shares them.
 */
package com.prisario.appwall.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.prisario.appwall.AppWallData;
import com.prisario.appwall.GiftShowEntity;
import com.prisario.appwall.R;
import com.prisario.appwall.util.GiftUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class AppWallImageLoader {

	/**
	 * Each pool queues on an unbounded deque, which never fills, so it never grows past its core
	 * size; with allowCoreThreadTimeOut below, idle threads end after 10 seconds.
	 */
	private static ThreadPoolExecutor mPrefetchExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>());
	private static ThreadPoolExecutor mViewDownloadExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>());
	private static ThreadPoolExecutor mDiskExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>());
	static {
		mPrefetchExecutor.allowCoreThreadTimeOut(true);
		mViewDownloadExecutor.allowCoreThreadTimeOut(true);
		mDiskExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * In milliseconds, and used as both the connect timeout and the socket read timeout.
	 */
	private final static int TIMEOUT = 10 * 1000;

	/**
	 * The collector may clear soft references under memory pressure, and every lookup treats a
	 * cleared or recycled bitmap as a miss. The map is synchronized because pool threads write to
	 * it while callers read.
	 */
	private static Map<String, SoftReference<Bitmap>> mCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public static void load(ImageView imageview, String imageUrl) {
		if (imageview != null) {
			// The tag records the URL the view wants now; onPostExecute compares against it so a
			// reused view does not show a late result for an earlier URL.
			imageview.setTag(imageUrl);
		}
		SoftReference<Bitmap> cache = mCache.get(imageUrl);
		if (cache != null) {
			Bitmap bm = cache.get();
			if (bm != null && !bm.isRecycled()) {
				if (imageview != null) {
					imageview.setImageBitmap(bm);
				}
				return;
			}
		}
		String filePath = GiftUtils.getImagePath(imageUrl);
		File file = new File(filePath);
		if (file.exists()) {
			// A file already on disk is decoded on the single-thread mDiskExecutor, apart from the
			// download pools. With no view there is nothing to show, so no task is queued.
			if (imageview != null) {
				new LoadTask(imageview, imageUrl).executeOnExecutor(mDiskExecutor);
			}
		} else {
			// With a null view the download only warms the disk cache on mPrefetchExecutor; visible views
			// use mViewDownloadExecutor, so prefetches do not hold up on-screen icons.
			new LoadTask(imageview, imageUrl).executeOnExecutor(imageview == null ? mPrefetchExecutor : mViewDownloadExecutor);
		}
	}

	public static void load(GiftShowEntity entity) {
		new GiftShowTask(entity).executeOnExecutor(mPrefetchExecutor);
	}

	// 仅仅从缓存和本地读取
	public static Bitmap load(String iconPath) {
		// Decodes on the caller's thread and never downloads, so it returns null when neither
		// memory nor disk has a decodable image.
		Bitmap bitmap = null;
		SoftReference<Bitmap> cache = mCache.get(iconPath);
		if (cache != null) {
			bitmap = cache.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}
		String filePath = GiftUtils.getImagePath(iconPath);
		bitmap = BitmapFactory.decodeFile(filePath);
		mCache.put(iconPath, new SoftReference<Bitmap>(bitmap));
		return bitmap;
	}

	public static void clearCache() {
		if (!mCache.isEmpty()) {
			// The keys are copied first so the loop does not walk the map's live key set while
			// other threads may add entries.
			Iterator<String> it = new ArrayList<String>(mCache.keySet()).iterator();
			while (it.hasNext()) {
				SoftReference<Bitmap> cache = mCache.get(it.next());
				if (cache != null) {
					Bitmap bitmap = cache.get();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}
			mCache.clear();
		}
	}

	/**
	 * Returns true if the file already exists or the download was renamed into place. Returns
	 * false on a non-200 status, a temp file that cannot be created, an exception or a failed
	 * rename. Nothing is decoded here.
	 */
	public static boolean loadBitmapFromNet(String imageUrl) {
		boolean result = false;
		String filePath = GiftUtils.getImagePath(imageUrl);
		File file = new File(filePath);
		// The download is written to a ".temp" sibling of this thread's own and only renamed once
		// complete, so a file at filePath is always a whole image and file.exists() can be used as
		// "already downloaded", even while another thread fetches the same URL.
		File temp = new File(filePath + "." + Thread.currentThread().getId() + ".temp");
		if (!file.exists()) {
			InputStream is = null;
			OutputStream os = null;
			HttpClient client = new DefaultHttpClient();
			try {
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, AppWallImageLoader.TIMEOUT);
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, AppWallImageLoader.TIMEOUT);
				HttpGet get = new HttpGet(imageUrl);
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();

					// Holding the class lock serialises directory creation and temp-file setup
					// with the rename step for all threads.
					synchronized (AppWallImageLoader.class) {
						if (!temp.getParentFile().exists()) {
							temp.getParentFile().mkdirs();
						}
						if (temp.exists()) {
							temp.delete();
						}
						if (!temp.createNewFile()) {
							// Returning here still runs the finally block, which closes the
							// streams and shuts down the client.
							return false;
						}
					}

					os = new FileOutputStream(temp);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					os.flush();
					synchronized (AppWallImageLoader.class) {
						if (temp.renameTo(file)) {
							result = true;
						} else {
							temp.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (temp.exists()) {
					temp.delete();
				}
			} finally {
				GiftUtils.closeStream(is);
				GiftUtils.closeStream(os);
				// Each call creates its own client, so its connection manager is shut down every
				// time.
				client.getConnectionManager().shutdown();
			}
		} else {
			result = true;
		}
		return result;
	}

	static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imageview;
		private String imageUrl;
		private boolean isFromNet;

		public LoadTask(ImageView view, String url) {
			imageview = view;
			imageUrl = url;
		}

		@Override
		protected void onPreExecute() {
			if (imageview != null) {
				imageview.setImageResource(R.drawable.gift_default_icon);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String filePath = GiftUtils.getImagePath(imageUrl);
			Bitmap bitmap = null;
			File file = new File(filePath);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap != null) {
					mCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					return bitmap;
				}
			}

			boolean isSuccess = loadBitmapFromNet(imageUrl);
			if (isSuccess) {
				// Set whenever loadBitmapFromNet returns true, including when the file already
				// existed or another thread wrote it first.
				isFromNet = true;
				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(filePath);
					if (bitmap != null) {
						mCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						return bitmap;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Only a bitmap that came through the network path is passed to AppWallData.
			if (isFromNet && bitmap != null && imageUrl != null) {
				AppWallData.getInstance().addSwitchData(imageUrl);
			}
			// The tag check skips the update when the view was rebound to another URL while the
			// task ran.
			if (bitmap != null && imageview != null && imageUrl != null && imageUrl.equals(imageview.getTag())) {
				imageview.setImageBitmap(bitmap);
			}
		}
	}

	static class GiftShowTask extends AsyncTask<Integer, Void, Boolean> {
		private GiftShowEntity entity;

		public GiftShowTask(GiftShowEntity entity) {
			this.entity = entity;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean result = false;
			// Only checks for the file or downloads it; no bitmap is decoded or cached.
			String filePath = GiftUtils.getImagePath(entity.getEntity().getPicturePath());
			File file = new File(filePath);
			if (file.exists()) {
				result = true;
			} else {
				result = loadBitmapFromNet(entity.getEntity().getPicturePath());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread once doInBackground finishes, passing true when the image
			// file is on disk.
			entity.setLoaded(result);
		}
	}

}
