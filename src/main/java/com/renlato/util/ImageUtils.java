/*
 * Converts AWT images to BufferedImage, preferring a screen-compatible opaque image and falling
 * back to a plain RGB one. main times a Toolkit load passed through that conversion against an
 * ImageIO read of the same file.
 */
package com.renlato.util;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image Utilities
 *
 */
public class ImageUtils {

    /**
     * Converts a java.awt.Image to a java.awt.image.BufferedImage. If the
     * image instance is already a BufferedImage it will just cast it. Otherwise
     * create a new BufferedImage and draw the original image into it.
     */
    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        } else {
            // Wrapping the image in an ImageIcon waits for a Toolkit image to finish loading.
            // getWidth and getHeight below then return real sizes instead of -1.
            image = new ImageIcon(image).getImage();

            BufferedImage bufferedImage = null;

            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            try {
                // OPAQUE means any alpha channel in the source is dropped from the copy.
                int transparency = Transparency.OPAQUE;

                GraphicsDevice gs = ge.getDefaultScreenDevice();

                GraphicsConfiguration gc = gs.getDefaultConfiguration();

                bufferedImage = gc.createCompatibleImage(image.getWidth(null),
                        image.getHeight(null), transparency);
            } catch (HeadlessException e) {
            }

            if (bufferedImage == null) {
                // Reached when there is no screen, because getDefaultScreenDevice then throws
                // HeadlessException. TYPE_INT_RGB is used instead, also without alpha.
                bufferedImage = new BufferedImage(image.getWidth(null),
                        image.getHeight(null), BufferedImage.TYPE_INT_RGB);
            }

            Graphics g = bufferedImage.createGraphics();

            // Drawing at 0,0 with no observer copies the already-loaded pixels; dispose then frees
            // the graphics context.
            g.drawImage(image, 0, 0, null);
            g.dispose();

            return bufferedImage;
        }
    }
    
    /**
     * 比较 Toolkit 与 ImageIO 加载同一图片的耗时
     */
    public static void main(String[] a) throws IOException {
        long s1 = System.currentTimeMillis();
        toBufferedImage(Toolkit.getDefaultToolkit().getImage("d:/logs/largeimage.jpg"));
        long s2 = System.currentTimeMillis();
        System.out.println((s2 - s1));

        try (FileInputStream in = new FileInputStream(new File("d:/logs/largeimage.jpg"))) {
            ImageIO.read(new BufferedInputStream(in));
        }
        long s3 = System.currentTimeMillis();
        System.out.println((s3 - s2));
    }
}
