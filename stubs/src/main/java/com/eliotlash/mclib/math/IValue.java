// Stand-in for mclib's math value: a value that can be read as a double
package com.eliotlash.mclib.math;

public interface IValue {
    double get();
}
