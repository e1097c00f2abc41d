// Stand-in for Minecraft's DefaultVertexFormat: vertex formats
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Formats hold only element names, without the sizes and padding elements of the game's.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat f_85811_ = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat f_85812_ = new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat f_85815_ = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat f_85816_ = new VertexFormat(List.of("Position", "Color", "Normal"));
    public static final VertexFormat f_85817_ = new VertexFormat(List.of("Position", "Color", "UV2"));
    public static final VertexFormat f_85818_ = new VertexFormat(List.of("Position", "UV0"));
    public static final VertexFormat f_85819_ = new VertexFormat(List.of("Position", "Color", "UV0"));

    private DefaultVertexFormat() {
    }
}
