// Stand-in for Minecraft's VertexFormat: vertex format and draw modes
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    public List<String> elements() {
        return this.elements;
    }

    /**
     * Modes carry no GL mode or counts.
     */
    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
