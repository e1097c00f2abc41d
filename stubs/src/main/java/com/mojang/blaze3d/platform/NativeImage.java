// Stand-in for the game's native image: keeps its pixels (ABGR) in an int array; reads PNG through ImageIO
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored because a Java array always starts zeroed, while the game's image takes
     * native memory that is zeroed only when useCalloc is set.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Could not load image: not a supported image");
        }
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                result.m_84988_(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        }
        return result;
    }

    public int m_84982_() {
        return this.width;
    }

    public int m_85084_() {
        return this.height;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT,
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, this.width, this.height));
        }
        return y * this.width + x;
    }

    public int m_84985_(int x, int y) {
        checkOpen();
        return this.pixels[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        checkOpen();
        this.pixels[index(x, y)] = abgr;
    }

    private void checkOpen() {
        if (this.pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
