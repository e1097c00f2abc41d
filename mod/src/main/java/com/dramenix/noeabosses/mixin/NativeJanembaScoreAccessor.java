/*
 * Builds WorldBossContribution.Score objects through their UUID constructor, sets name, aura
 * colour and healedValue, and returns the damage, mitigated and healed arrays and the received
 * map. Because these getters return the field objects themselves, writing into them changes the
 * score directly.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.server.world.worldboss.WorldBossContribution;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = WorldBossContribution.Score.class, remap = false)
public interface NativeJanembaScoreAccessor {
    /**
     * The "<init>" invoker calls the Score constructor; the throwing body is replaced by Mixin.
     */
    @Invoker("<init>") static WorldBossContribution.Score noea$create(UUID id) { throw new AssertionError(); }
    @Accessor("name") void noea$name(String value);
    @Accessor("auraRgb") void noea$aura(int value);
    @Accessor("damage") double[] noea$damage();
    @Accessor("mitigated") double[] noea$mitigated();
    @Accessor("received") Map<String, Double> noea$received();
    @Accessor("healed") double[] noea$healed();
    @Accessor("healedValue") void noea$healedValue(double value);
}
