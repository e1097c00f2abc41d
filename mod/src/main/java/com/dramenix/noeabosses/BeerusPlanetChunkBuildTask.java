/*
 * Groups the inputs of one chunk build job; every field is fixed at construction except index,
 * which starts at zero and can be changed by any code in this package.
 */
package com.dramenix.noeabosses;

final class BeerusPlanetChunkBuildTask {
    final String key;
    final Object level;
    final Object chunk;
    final int cx;
    final int cz;
    final int[] packed;
    int index;

    BeerusPlanetChunkBuildTask(String key, Object level, Object chunk, int cx, int cz, int[] packed) {
        this.key = key;
        this.level = level;
        this.chunk = chunk;
        this.cx = cx;
        this.cz = cz;
        this.packed = packed;
    }
}
