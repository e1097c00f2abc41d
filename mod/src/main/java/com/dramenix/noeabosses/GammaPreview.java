/*
 * A non-instantiable class whose only member is its private constructor.
 */
package com.dramenix.noeabosses;

public final class GammaPreview {
    private GammaPreview() {
    }
}
