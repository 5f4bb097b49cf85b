/*
 * Loads image resources relative to a class and keeps them in a static map for the life of the
 * class loader. Missing and unreadable resources are not kept, so they are looked up again on each
 * call.
 */
package com.m7.wide.doceditor;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The images of the editors, read once from the class path.
 */
public class ImageCache {

    /** the images read: (class, path) to Image */
    private static final Map sImages = new HashMap();

    /**
     * Reads the image resource at a path relative to a class, the first time it is asked for.
     *
     * @param unused not used (null in every call)
     * @param path the path of the resource relative to the class, e.g. "images/down.gif"
     * @param base the class the path is relative to
     * @return the image, fully loaded; null when there is no such resource or it cannot be read
     */
    public static synchronized Image getImage(Object unused, String path, Class base) {
        // A List of (base, path) compares by its elements, so equal pairs find the same entry. The
        // same path under two classes makes two entries.
        List key = Arrays.asList(new Object[] {base, path});
        Image img = (Image) sImages.get(key);
        if (img == null) {
            URL url = base.getResource(path);
            if (url == null) {
                return null;
            }
            try {
                // ImageIO.read decodes the image fully before it returns; it returns null when no
                // reader fits the format.
                img = ImageIO.read(url);
            }
            catch (IOException ex) {
                return null;
            }
            // Only images that were read are cached; a null result is returned but not stored.
            if (img != null) {
                sImages.put(key, img);
            }
        }
        return img;
    }
}
