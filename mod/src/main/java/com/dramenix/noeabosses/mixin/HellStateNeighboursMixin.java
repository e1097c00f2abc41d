/*
 * Gives block states of HellFormationBlock a CompactHellStateTable as their neighbour table, in
 * place of the table the original method would build. States of any other block are populated
 * normally.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.block.CompactHellStateTable;
import com.dramenix.noeabosses.block.HellFormationBlock;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.Map;

import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StateHolder.class)
public abstract class HellStateNeighboursMixin<O, S> {
    /**
     * f_61112_ is the owning block, f_61111_ holds this state's property values, and f_61114_
     * holds its neighbour table.
     */
    @Shadow @Final protected O f_61112_;
    @Shadow @Final private ImmutableMap<Property<?>, Comparable<?>> f_61111_;
    @Shadow private Table<Property<?>, Comparable<?>, S> f_61114_;

    @Inject(method = "populateNeighbours", at = @At("HEAD"), cancellable = true)
    private void noea$compactHell(Map<Map<Property<?>, Comparable<?>>, S> states, CallbackInfo callback) {
        if (!(f_61112_ instanceof HellFormationBlock formation)) return;

        // A state is populated at most once, and a second call throws instead of replacing the
        // table.
        if (f_61114_ != null) throw new IllegalStateException("Neighbours already populated");
        // The formation block indexes the full map of states, and this is paired with this state's
        // own values.
        f_61114_ = (Table) new CompactHellStateTable(formation.noeaStateIndex(states), f_61111_);
        callback.cancel();
    }
}
