// Stand-in for the host mod's transformation outline shaders: the outline mask colours
package com.dragonminez.client.render.shader;

public class TransformationPostShaderManager {
    public record MaskData(float primaryRed, float primaryGreen, float primaryBlue, float secondaryRed, float secondaryGreen,
                           float secondaryBlue) {
    }
}
