package com.dramenix.noeabosses.client;

/**
 * Where a fixed-size panel sits in the window: the window position of its top-left corner and
 * the scale from panel to window units.
 */
public record UiCanvas(double x, double y, double scale) {
    /**
     * Centres a panel in the window at the largest scale that keeps an 8-unit margin on every
     * side, never enlarging it (at most 1) and never below 0.2.
     */
    public static UiCanvas fit(int width, int height, int panelWidth, int panelHeight) {
        double scale = Math.max(0.2D, Math.min(1.0D, Math.min(
                (width - 16) / (double) Math.max(1, panelWidth),
                (height - 16) / (double) Math.max(1, panelHeight))));
        return new UiCanvas((width - panelWidth * scale) / 2.0D, (height - panelHeight * scale) / 2.0D, scale);
    }

    /** A window x coordinate in panel units. */
    public double localX(double windowX) {
        return (windowX - x) / scale;
    }

    /** A window y coordinate in panel units. */
    public double localY(double windowY) {
        return (windowY - y) / scale;
    }
}
