// Stand-in for mclib's constant math value: keeps one double
package com.eliotlash.mclib.math;

public class Constant implements IValue {
    private double value;

    public Constant(double value) {
        this.value = value;
    }

    @Override
    public double get() {
        return this.value;
    }

    public void set(double value) {
        this.value = value;
    }
}
