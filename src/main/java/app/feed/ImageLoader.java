/*
 * Entry point for showing remote images: display answers from memory when it can, and otherwise
 * queues an ImageLoadTask on a three-thread pool. Those tasks call saveToDisk to persist bytes and
 * computeSampleOptions to choose decode settings.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ma.nasstv.readers.MainActivity;

public final class ImageLoader {
    private static final long MAX_CACHE_BYTES = 24_000_000L;
    private static final int IMAGE_TARGET_EDGE = 1024;
    public final File cacheDir;
    public final BitmapCache memoryCache = new BitmapCache(12 * 1024 * 1024);
    public final ExecutorService executor = Executors.newFixedThreadPool(3);

    public ImageLoader(MainActivity activity) {
        cacheDir = new File(activity.getCacheDir(), "nass-images");
    }

    public void display(ImageView view, String imageUrl) {
        // The tag is set even for an empty URL, so any older task for this view sees a mismatch
        // and does not overwrite it.
        view.setTag(imageUrl);
        if (imageUrl.isEmpty()) return;
        Bitmap memory = memoryCache.get(imageUrl);
        if (memory != null) {
            view.setImageBitmap(memory);
            return;
        }
        executor.submit(new ImageLoadTask(this, imageUrl, view));
    }

    /**
     * Synchronized so that concurrent workers do not interleave their writes with the eviction
     * scan.
     */
    public synchronized void saveToDisk(String key, byte[] data) throws IOException {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) return;
        // Bytes go to a temporary file and are then renamed into place, so a half-written cache
        // entry is never read. The delete in finally removes the temporary file if the rename
        // failed and does nothing after a successful rename.
        File temporary = File.createTempFile("image-", ".tmp", cacheDir);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            temporary.renameTo(new File(cacheDir, key));
        } finally {
            temporary.delete();
        }
        File[] files = cacheDir.listFiles(new CacheFileFilter());
        if (files == null) return;
        // Sorting newest first makes the running total below keep the most recently used files.
        Arrays.sort(files, new PostComparator(PostComparator.MODE_MOST_RECENT_FILE));
        long retainedBytes = 0;
        for (File file : files) {
            retainedBytes += file.length();
            // The total keeps growing past the cap, so every file after the first overflow is
            // deleted. For example, three 10,000,000-byte files keep two and delete the third.
            if (retainedBytes > MAX_CACHE_BYTES) file.delete();
        }
    }

    /**
     * Returns null for dimensions below 1, as from an undecodable image, or above 18,000.
     * Otherwise it doubles inSampleSize until the longest edge divided by it is at most 1024: a
     * 4000-pixel edge goes 4000, 2000, 1000 and gives 4.
     */
    public static BitmapFactory.Options computeSampleOptions(BitmapFactory.Options bounds) {
        if (bounds.outWidth < 1 || bounds.outHeight < 1
            || bounds.outWidth > 18_000 || bounds.outHeight > 18_000) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight)
            / options.inSampleSize > IMAGE_TARGET_EDGE) {
            options.inSampleSize *= 2;
        }
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }
}
