// Stand-in for the host mod's hair mesh builder: emitting the mesh draws nothing
package com.dragonminez.client.render.hair;

import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class HairMeshBuilder {
    public void emit(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, HairEntityState state, boolean simulated, int colorFrom,
                     int colorTo, boolean forceColorFrom, boolean forceColorTo, int light, int overlay, float opacity, boolean pixelDetail,
                     float[] tintFrom, float[] tintTo, float[] glow) {
    }
}
