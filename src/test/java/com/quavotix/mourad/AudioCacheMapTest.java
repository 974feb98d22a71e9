/*
 * Tests AudioCacheMap on file names generated per key, on dropping the least recently used item at
 * capacity, and on merging one map into another.
 */
package com.quavotix.mourad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void generatedFileNamesAreOwnedByOneKey() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String first = "http://one.example.com/music/song.mp3?x=1";
		String second = "http://two.example.com/song.mp3";
		map.setFileName(first, map.generateFileName(first));
		// The name is taken from the URL's last path segment, without the query string.
		assertEquals("song.mp3", map.getFileName(first));
		// Asking again for the key that already owns "song.mp3" gives back that same name.
		assertEquals("song.mp3", map.generateFileName(first));
		// A different URL that also ends in song.mp3 gets a numbered name, since "song.mp3" is
		// already owned.
		assertEquals("song_1.mp3", map.generateFileName(second));
		assertEquals(map.getDirectory() + "/song.mp3", map.getPath(first));
	}

	@Test
	public void theLeastRecentlyUsedItemIsDroppedAndMergeKeepsTheOthersItems() {
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setStatus("b", CacheItem.Status.QUEUED);
		// Reading "a" makes "b" the least recently used, so adding "c" to a map of capacity 2
		// drops "b".
		map.getItem("a");
		map.setStatus("c", CacheItem.Status.QUEUED);
		assertTrue(map.contains("a"));
		assertFalse(map.contains("b"));

		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setProgressAndStatus("c", 50, CacheItem.Status.DOWNLOADING);
		map.merge(other);
		assertEquals(CacheItem.Status.DOWNLOADING, map.getItem("c").status);
		assertEquals(50, map.getItem("c").progress);
		other.setProgress("c", 60);
		// A later change in the other map must not reach the merged item, so merge cannot leave
		// the two maps sharing it.
		assertNotEquals(60, map.getItem("c").progress);
	}
}
