// Stand-in for Blaze3D's Window (not the real class): a window size and GUI scale; no real window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle = 1L;
    private final int width;
    private final int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(m_85385_(0, false));
    }

    /** The largest automatic GUI scale that keeps at least 320 x 240 scaled pixels. */
    public int m_85385_(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void m_85378_(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public long m_85439_() {
        return handle;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

}
