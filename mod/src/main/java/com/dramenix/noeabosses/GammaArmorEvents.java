/*
 * Declares only a private constructor, so it carries no behaviour.
 */
package com.dramenix.noeabosses;

public final class GammaArmorEvents {
    private GammaArmorEvents() {}
}
