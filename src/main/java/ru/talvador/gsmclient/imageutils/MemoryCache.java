/*
 * Keeps up to MAX_ENTRIES bitmaps in an access-ordered map, where get counts as a use. It is
 * synchronized because loader threads and the main thread share it.
 */
package ru.talvador.gsmclient.imageutils;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The last few bitmaps by url, the least recently used dropped first. */
public class MemoryCache {

	private static final int MAX_ENTRIES = 20;

	private Map<String, Bitmap> cache = Collections.synchronizedMap(
			new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
					// Checked after each insert, so putting a 21st url evicts the one used longest
					// ago.
					return size() > MAX_ENTRIES;
				}
			});

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void remove(String url) {
		cache.remove(url);
	}
}
