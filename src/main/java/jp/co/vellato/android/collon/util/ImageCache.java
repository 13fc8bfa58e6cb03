package jp.co.vellato.android.collon.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;

/**
 * Maps image names to file paths under one cache directory. Entries keep insertion order, and when
 * maxEntry is positive the oldest entry and its file are evicted.
 */
public class ImageCache {
    private ImageMap map = null; // ImageMap that keeps the path of cache.
    /**
     * Creates <code>Imagecache</code> at specified directory.
     * 
     * @param cacheDir_path specifying cache directory path.
     */
    public ImageCache(String cacheDir_path) {
        this(cacheDir_path, 0, false);
    }
    /**
     * Creates <code>Imagecache</code> at specified directory.
     * 
     * @param cacheDir_path specifying cache directory path.
     * @param maxEntry the number of the maximum of cache, if its over maximum,old memory in the end will be deleted. if its 0, max number is no limit.
     */
    public ImageCache(String cacheDir_path, int maxEntry) {
        this(cacheDir_path, maxEntry, false);
    }
    /**
     * Creates <code>Imagecache</code> at specified directory.
     * 
     * @param cacheDir_path specifying cache directory path.
     * @param reconstruct If true, reconstruct the map from the image files in the cache directory.
     */
    public ImageCache(String cacheDir_path, boolean reconstruct) {
        this(cacheDir_path, 0, reconstruct);
    }

    /**
     * Creates <code>Imagecache</code> at specified directory.
     * 
     * @param cacheDir_path specifying cache directory path.
     * @param maxEntry the number of the maximum of cache.if its over maximum,old memory in the end will be deleted.if its 0, max number is no limit.
     * @param reconstruct If true, reconstruct the map from the image files in the cache directory.
     * @exception IllegalArgumentException If <code>maxEntry</code> is less than 0, when construct memory.
     */
    public ImageCache(String cacheDir_path, int maxEntry, boolean reconstruct) {
        // Zero means no limit. A negative value is rejected before any directory is touched.
        if (maxEntry < 0)
            throw new IllegalArgumentException("MaxEntry must be more than 0. at ImageCache#Imagecache");
        map = new ImageMap(cacheDir_path, maxEntry);
        File cache_dir = new File(map.getCacheDir());
        if (!cache_dir.exists()) {
            // mkdir creates only the last path segment, so with a missing parent the directory
            // stays absent.
            cache_dir.mkdir();
        } else {
            // Rebuilding only applies to a directory that already existed, since a new one has
            // nothing to scan.
            if (reconstruct) {
                // listFiles returns null when the path is not a readable directory.
                File[] files = cache_dir.listFiles();
                if (files != null) {
                    reconstructCacheMap(files);
                } else {
                    Logger.d("File[] is null, may be not found directory path");
                }
            }
        }
    }

    /**
     * Keys are bare file names, which matches getCachePath(name). Order follows listFiles, which
     * is unspecified, and with maxEntry set the eldest files are evicted as the map fills.
     */
    private void reconstructCacheMap(File[] files) {
        for (int loop = 0; loop < files.length; loop++) {
            map.put(files[loop].getName(), files[loop].getAbsolutePath());
        }
    }

    /**
     * Get cached image.
     * 
     * @param image_name specifying the image name as key.
     * @return <code>Bitmap</code> cached image, when there exist image that has name as key. or <code>null</code> if there is no match image.
     */
    public Bitmap getImage(String image_name) {
        String path = map.get(image_name);
        if (path != null) {
            // File existence is not checked here; decodeFile returns null for a missing or
            // undecodable file.
            return BitmapFactory.decodeFile(path);
        }
        Logger.d("There is no cache image of " + image_name + " at ImageCache#getImage");

        return null;
    }

    /**
     * Get cached image path.
     * 
     * @param image_name specifying the image name as key.
     * @return <code>String</code> cached image path, when there exist image that has name as key. or <code>null</code> if there is no match image.
     */
    public String getImagePath(String image_name) {
        String path = map.get(image_name);
        // A stale entry is pruned, so after a null result the key is gone from the map.
        if (path == null || !new File(path).exists()) {
            map.remove(image_name);
            return null;
        }
        return path;
    }

    /**
     * Put image to cache as <code>Bitmap</code>.
     * 
     * @param image_name as key.
     * @param image put image as key.
     */
    public void putImage(String image_name, Bitmap image) {
        String image_path = map.getCachePath(image_name);
        FileOutputStream f_out = null;
        ByteArrayOutputStream byte_out = null;
        try {
            byte_out = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, byte_out);
            f_out = new FileOutputStream(image_path);
            f_out.write(byte_out.toByteArray(), 0, byte_out.toByteArray().length);
            f_out.flush();
            // The entry is recorded only after the write and flush succeed. On IOException the map
            // is unchanged.
            map.put(image_name, map.getCachePath(image_name));
        } catch (IOException e) {
            e.printStackTrace();
            Logger.d("failed to write image byte data, may be file not found or disk error at ImageCache#putImage");
        } finally {
            try {
                if (byte_out != null) {
                    byte_out.close();
                }
                if (f_out != null) {
                    f_out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.d("failed to close file stream at ImageCache#putImage");
            }
        }
    }

    /**
     * Put image path with name.
     * 
     * @param image_name putting name as key.
     * @param path putting image path as key.
     */
    public void putImagePath(String image_name, String path) {
        // The path is stored as given. Eviction deletes getCachePath(key) rather than this path.
        map.put(image_name, path);
    }

    /**
     * Delete cache image .
     * 
     * @param name of image to delete from cache.
     * @return <code>Boolean</code> true when success to delete image, or false when the file could not be deleted.
     */
    public boolean deleteImage(String name) {
        // The path is rebuilt from the name, not read from the map. If the delete fails, for
        // example because the file is already gone, the entry stays.
        String path = map.getCachePath(name);
        File delFile = new File(path);
        if (delFile.delete()) {
            map.remove(name);
            return true;
        }
        return false;
    }

    /**
     * Put Optional image to cache as <code>Bitmap</code>.
     * 
     * @param image_name as key.
     * @param image put image as key.
     * @param quality JPEG quality (0-100) of the cached image.
     * @exception IOException If an I/O error occurs.
     */
    public void putOptImage(String image_name, Bitmap image, int quality) throws IOException {
        // I/O errors propagate to the caller, and the map is updated only after the write
        // succeeds.
        String image_path = map.getCachePath(image_name);
        ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, byte_out);
        FileOutputStream f_out = new FileOutputStream(image_path);
        try {
            f_out.write(byte_out.toByteArray(), 0, byte_out.toByteArray().length);
            f_out.flush();
            map.put(image_name, map.getCachePath(image_name));
        } finally {
            if (byte_out != null) {
                byte_out.close();
            }
            if (f_out != null) {
                f_out.close();
            }
        }
    }

    /**
     * Get current the number of cached images.
     */
    public int getSize() {
        return map.size();
    }

    /**
     * Whether specified image is under cache.
     * 
     * @param image_name specifying name to check cache.
     * @return If there is cache image listed at this <code>ImageCache</code>,return true or false.
     */
    public boolean hasImage(String image_name) {
        boolean hasImage = false;
        // Entries whose file has vanished are dropped as a side effect, so getSize can shrink
        // after this call.
        if (map.containsKey(image_name)) {
            File f = new File(map.get(image_name));
            if (f.exists()) {
                hasImage = true;
                Logger.d(f.getAbsolutePath());
            } else {
                Logger.d(f.getAbsolutePath());
                map.remove(image_name);
                hasImage = false;
            }
        }
        return hasImage;
    }

    /**
     * Cache map class.
     * mapper class manage cached file in list.
     */
    private class ImageMap extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;
        private String cacheDir = null;
        private int maxEntry = 0;

        ImageMap(String cacheDir, int maxEntry) {
            super();
            this.cacheDir = cacheDir;
            this.maxEntry = maxEntry;

        }

        /**
         * get the cache directory of <code>ImageCache</code>.
         * 
         * @return cache directory path.
         */
        public String getCacheDir() {
            return cacheDir;
        }

        /**
         * get cache path of the file .
         * 
         * @param name that is the file name in the cache directory.
         * @return path of file.
         */
        public String getCachePath(String name) {
            return cacheDir + File.separator + name;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Called after every put. The eldest key leaves the map only if its file was deleted;
            // otherwise the map grows past maxEntry. With maxEntry 3, the fourth put deletes the
            // first file and drops its key.
            if (this.maxEntry > 0 && size() > this.maxEntry) {
                File old_file = new File(getCachePath(eldest.getKey()));
                return old_file.delete();
            }
            return false;
        }

    }

    /**
     * clear all of cache files in cache directory.
     */
    public void clearCache() {
        // Only plain files are deleted; subdirectories remain. If listing fails, the map is kept
        // as is.
        File file = new File(map.getCacheDir());
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (int loop = 0; loop < files.length; loop++) {
            if (files[loop].isFile()) {
                files[loop].delete();
            }
        }
        map.clear();
    }

    /**
     * get the cache directory of <code>ImageCache</code>.
     * 
     * @return cache directory path.
     */
    public String getCacheDir() {
        return map.getCacheDir();
    }
}
