/*
 * Places a vertical rail of four 24-unit button rows beside a dialogue panel. It returns the
 * rail's x, width and three y anchors in a Layout record, whose row method gives each row's top.
 */
package com.dramenix.noeabosses.client;

public final class DialogueFusionButtonLayout {
    private static final int SCREEN_MARGIN = 4;
    private static final int PANEL_GAP = 4;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_STEP = 24;

    private DialogueFusionButtonLayout() {
    }

    public static Layout resolve(int uiWidth, int uiHeight, int panelX, int panelY, int panelWidth) {
        int safeWidth = Math.max(1, uiWidth);
        int safeHeight = Math.max(28, uiHeight);
        int rightEdge = Math.max(0, panelX + panelWidth);
        // The rail takes the space right of the panel, between 64 and 112 wide. If even 64 would
        // cross the panel edge plus margin, it falls back to a rail 48 to 74 wide, pinned to the
        // screen's right margin, which may overlap the panel.
        int available = Math.max(0, safeWidth - rightEdge - SCREEN_MARGIN - PANEL_GAP);
        int railWidth = clamp(available, 64, 112);
        int railX = safeWidth - SCREEN_MARGIN - railWidth;
        if (railX < rightEdge + SCREEN_MARGIN) {
            railWidth = Math.max(48, Math.min(74, safeWidth - SCREEN_MARGIN * 2));
            railX = Math.max(SCREEN_MARGIN, safeWidth - SCREEN_MARGIN - railWidth);
        }

        int railHeight = BUTTON_STEP * 4;
        int latestTop = Math.max(SCREEN_MARGIN, safeHeight - SCREEN_MARGIN - 48 - railHeight);
        int fusionY = clamp(panelY + 88, SCREEN_MARGIN, latestTop);
        // contextY sits 8 below the four rows, pulled up toward the bottom bound, but never above
        // the rail's end, so on short screens it can pass that bound.
        int contextY = Math.min(safeHeight - SCREEN_MARGIN - 48, fusionY + railHeight + 8);
        contextY = Math.max(fusionY + railHeight, contextY);
        int sparY = Math.max(SCREEN_MARGIN, fusionY - BUTTON_STEP);
        return new Layout(railX, railWidth, fusionY, sparY, contextY);
    }

    private static int clamp(int value, int minimum, int maximum) {
        // An inverted range returns the minimum instead of letting Math.min and Math.max disagree.
        if (maximum < minimum) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Layout(int x, int width, int fusionY, int sparY, int contextY) {
        public int row(int row) {
            // Indexes outside 0..3 are clamped to the first or last row.
            return fusionY + Math.max(0, Math.min(3, row)) * BUTTON_STEP;
        }
    }
}
