// Stand-in for Minecraft's VertexSorting: vertex sorting rule
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = position -> position.z();
    VertexSorting f_276633_ = position -> -position.lengthSquared();

    float apply(org.joml.Vector3f position);
}
