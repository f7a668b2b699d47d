/*
 * Runnable with two roles set by the constructor. Mode 0 runs on ImageLoader's executor and
 * resolves a bitmap from the memory cache, the disk cache or the network. Mode 1 is posted back to
 * the view's thread to show that bitmap. The view tag, set by ImageLoader.display, links the two:
 * the bitmap is applied only if the tag still equals this task's URL.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class ImageLoadTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final String url;
    public final ImageView view;

    public ImageLoadTask(String url, ImageView view, Bitmap bitmap) {
        mode = 1;
        this.url = url;
        this.view = view;
        payload = bitmap;
    }

    public ImageLoadTask(ImageLoader loader, String url, ImageView view) {
        mode = 0;
        payload = loader;
        this.url = url;
        this.view = view;
    }

    @Override
    public void run() {
        if (mode == 1) {
            Bitmap bitmap = (Bitmap) payload;
            Object tag = view.getTag();
            // A view rebound to another URL since the load began has a different tag, so the stale
            // bitmap is dropped.
            if (url.equals(tag)) {
                view.setImageBitmap(bitmap);
            }
        } else {
            ImageLoader loader = (ImageLoader) payload;
            Bitmap bitmap = null;
            // An interrupted worker skips all loading and posts nothing.
            if (!Thread.currentThread().isInterrupted()) {
                Bitmap memOrDisk = loader.memoryCache.get(url);
                bitmap = memOrDisk != null ? memOrDisk : loadFromDiskOrNetwork(loader);
            }
            // On any failure nothing is posted, so the view keeps whatever it showed before.
            if (bitmap != null) {
                view.post(new ImageLoadTask(url, view, bitmap));
            }
        }
    }

    // Hex-encoded SHA-256 of the URL, used as the disk cache file name.
    private static String cacheKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8));
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest) {
                // Masking to 0xff first avoids sign extension of Java's signed byte. For example,
                // byte 0xAB gives 171, so the nibbles 10 and 11 become "ab".
                builder.append(hex[(value & 0xff) >>> 4]);
                builder.append(hex[value & 0xf]);
            }
            // The 32 digest bytes yield 64 lowercase hex characters, the form CacheFileFilter
            // accepts.
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private Bitmap loadFromDiskOrNetwork(ImageLoader loader) {
        String key = cacheKey(url);
        try {
            byte[] cached;
            Bitmap bitmap = loadFromDisk(loader, key);
            if (bitmap != null) {
                loader.memoryCache.put(url, bitmap);
                return bitmap;
            }
            // The body is capped at 1,500,000 bytes, the same bound loadFromDisk uses for cached
            // files, and an image/ type prefix is passed along.
            cached = (byte[]) HttpHelper.download(url, 1_500_000, "image/").data;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels, so
            // computeSampleOptions can reject or downsample the image before the real decode.
            BitmapFactory.decodeByteArray(cached, 0, cached.length, bounds);
            BitmapFactory.Options decodeOptions = ImageLoader.computeSampleOptions(bounds);
            if (decodeOptions == null) {
                return null;
            }
            bitmap = BitmapFactory.decodeByteArray(cached, 0, cached.length, decodeOptions);
            if (bitmap != null) {
                // Bytes reach the disk cache only after they have decoded, so undecodable
                // downloads are never stored.
                loader.saveToDisk(key, cached);
                loader.memoryCache.put(url, bitmap);
            }
            return bitmap;
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    private Bitmap loadFromDisk(ImageLoader loader, String key) {
        Bitmap bitmap = null;
        File diskFile = new File(loader.cacheDir, key);
        // File.length is 0 for a missing file, so this test also serves as the existence check.
        if (diskFile.length() > 0 && diskFile.length() < 1_500_000) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(diskFile.getAbsolutePath(), bounds);
            BitmapFactory.Options decodeOptions = ImageLoader.computeSampleOptions(bounds);
            if (decodeOptions != null) {
                bitmap = BitmapFactory.decodeFile(diskFile.getAbsolutePath(), decodeOptions);
            }
            if (bitmap != null) {
                // Touching the file marks it as recently used; saveToDisk evicts the files with
                // the oldest lastModified.
                diskFile.setLastModified(System.currentTimeMillis());
            } else {
                // A file that fails to decode or has rejected dimensions is deleted, so it is
                // fetched again next time.
                diskFile.delete();
            }
        }
        return bitmap;
    }
}
