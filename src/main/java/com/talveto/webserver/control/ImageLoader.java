package com.talveto.webserver.control;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Loads images from the class path.
 */
public class ImageLoader {

    /**
     * Returns the image of the class path resource.
     *
     * @param path absolute class path of the image
     * @return the image
     */
    public Image loadAndGetImage(String path) {
        // Without a leading slash the path resolves against this class's package; a missing
        // resource gives null.
        return new ImageIcon(ImageLoader.class.getResource(path)).getImage();
    }
}
