/*
 * Lists themes in R.layout.item rows: the theme's name and a thumbnail rendered from the theme's
 * own settings file. The ImageLoader renders the thumbnails one at a time on a thread of its own,
 * through one ExodusRenderer, and hands each to its row on the UI thread. It keeps every theme's
 * thumbnail until refreshThumbnail or clearCache lets go of it.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LazyAdapter extends ArrayAdapter<ColorProfile2> {
	private static final String TAG = "LazyAdapter";

	private final Activity activity;
	private final LayoutInflater inflater;
	final ImageLoader imageLoader;

	public LazyAdapter(Activity a, List<ColorProfile2> items) {
		super(a, R.layout.item, items);
		activity = a;
		inflater = LayoutInflater.from(a);
		imageLoader = new ImageLoader();
		imageLoader.start();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(R.layout.item, parent, false);
		ColorProfile2 profile = getItem(position);
		((TextView) row.findViewById(R.id.text)).setText(profile.name);
		imageLoader.displayImage(profile, (ImageView) row.findViewById(R.id.image));
		return row;
	}

	/** Renders the theme's thumbnail again the next time its row shows. */
	public void refreshThumbnail(ColorProfile2 profile) {
		imageLoader.forget(profile.prefName);
		notifyDataSetChanged();
	}

	/** Forgets every thumbnail, and with dropQueued the ones still waiting to be rendered too. */
	public void clearCache(boolean dropQueued) {
		imageLoader.clear(dropQueued);
	}

	public void destroyPixelBuffer() {
		imageLoader.renderer.destroyPixelBuffer();
	}

	class ImageLoader extends Thread {
		final ExodusRenderer renderer = new ExodusRenderer(activity, null, false);
		private final Object lock = new Object();
		// Guarded by lock: thumbnails by theme file, and the themes waiting or being rendered.
		private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
		private final LinkedHashMap<String, ColorProfile2> queue = new LinkedHashMap<String, ColorProfile2>();
		private String rendering = null;
		private int width;
		private int height;
		private volatile boolean stopped = false;
		// UI thread only: the row image that is to show each queued theme.
		private final Map<String, ImageView> targets = new HashMap<String, ImageView>();

		ImageLoader() {
			super("ImageLoader");
		}

		void displayImage(ColorProfile2 profile, ImageView image) {
			String key = profile.prefName;
			image.setTag(key);
			Bitmap bitmap;
			synchronized (lock) {
				width = image.getLayoutParams().width;
				height = image.getLayoutParams().height;
				bitmap = cache.get(key);
				if (bitmap == null && !queue.containsKey(key) && !key.equals(rendering)) {
					queue.put(key, profile);
					lock.notifyAll();
				}
			}
			image.setImageBitmap(bitmap);
			if (bitmap == null) {
				targets.put(key, image);
			}
		}

		void forget(String key) {
			synchronized (lock) {
				cache.remove(key);
			}
		}

		void clear(boolean dropQueued) {
			synchronized (lock) {
				cache.clear();
				if (dropQueued) {
					queue.clear();
				}
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					ColorProfile2 profile;
					int w, h;
					synchronized (lock) {
						while (queue.isEmpty()) {
							lock.wait();
						}
						Iterator<ColorProfile2> first = queue.values().iterator();
						profile = first.next();
						first.remove();
						rendering = profile.prefName;
						w = width;
						h = height;
					}
					final String key = profile.prefName;
					Bitmap rendered = null;
					try {
						rendered = renderer.renderTo(activity.getSharedPreferences(key, Context.MODE_PRIVATE), w, h, profile.name, true);
					} catch (Exception e) {
						Log.e(TAG, "thumbnail of " + profile.name + " failed", e);
					}
					final Bitmap bitmap = rendered;
					synchronized (lock) {
						if (bitmap != null) {
							cache.put(key, bitmap);
						}
						rendering = null;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView image = targets.remove(key);
							if (image != null && key.equals(image.getTag())) {
								image.setImageBitmap(bitmap);
							}
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread
			}
		}

		/** Ends the thread once any thumbnail it is rendering is done. */
		public void stopThread() {
			stopped = true;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
