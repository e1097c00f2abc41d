// Stand-in for Minecraft's FogShape: fog shapes
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
