/*
 * Accepts only 64-character lowercase hex names, so eviction ignores the image-*.tmp files.
 */
package app.feed;

import java.io.File;
import java.io.FileFilter;

public final class CacheFileFilter implements FileFilter {
    @Override
    public boolean accept(File entry) {
        return entry.getName().matches("[0-9a-f]{64}");
    }
}
