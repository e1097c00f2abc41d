// Stand-in for a shader uniform: keeps the values set in it
package com.mojang.blaze3d.shaders;

public class Uniform implements AutoCloseable {
    private final String name;
    private final float[] values = new float[16];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        this.values[0] = x;
    }

    public void m_7971_(float x, float y) {
        this.values[0] = x;
        this.values[1] = y;
    }

    public float value(int index) {
        return this.values[index];
    }

    @Override
    public void close() {
    }
}
