/*
 * Adds restart-recovery state to WorldBossEntity and hands each lifecycle point to
 * JanembaRestartRecovery. Extra save data is written and read at the tail of the entity's own NBT
 * methods. Each tick first asks pause whether to skip. A transformation into another world boss
 * passes the state to the replacement. The getter and setter pairs implement
 * JanembaRecoveryEntity, so the service can read and change the record, loaded, waiting, blocked
 * and pause-tick fields.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.JanembaRecoveryEntity;
import com.dramenix.noeabosses.JanembaRestartRecovery;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WorldBossEntity.class, remap = false)
public abstract class NativeJanembaEntityRecoveryMixin implements JanembaRecoveryEntity {
    @Unique private Tag noea$record;
    @Unique private boolean noea$loaded;
    @Unique private boolean noea$waiting;
    @Unique private boolean noea$blocked;
    @Unique private long noea$pauseTick = -1L;

    @Override public Tag noea$recovery() { return noea$record; }
    @Override public void noea$recovery(Tag value) { noea$record = value; }
    @Override public boolean noea$loadedRecovery() { return noea$loaded; }
    @Override public void noea$loadedRecovery(boolean value) { noea$loaded = value; }
    @Override public boolean noea$waiting() { return noea$waiting; }
    @Override public void noea$waiting(boolean value) { noea$waiting = value; }
    @Override public boolean noea$blocked() { return noea$blocked; }
    @Override public void noea$blocked(boolean value) { noea$blocked = value; }
    @Override public long noea$pauseTick() { return noea$pauseTick; }
    @Override public void noea$pauseTick(long value) { noea$pauseTick = value; }

    /**
     * Both method names are listed so that the injection matches whichever one the class has. TAIL
     * places the recovery data after the native fields.
     */
    @Inject(method = {"addAdditionalSaveData", "m_7380_"}, at = @At("TAIL"), require = 1)
    private void noea$save(CompoundTag tag, CallbackInfo ci) {
        JanembaRestartRecovery.write((WorldBossEntity)(Object)this, tag);
    }

    @Inject(method = {"readAdditionalSaveData", "m_7378_"}, at = @At("TAIL"), require = 1)
    private void noea$read(CompoundTag tag, CallbackInfo ci) {
        JanembaRestartRecovery.read((WorldBossEntity)(Object)this, tag);
    }

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$wait(CallbackInfo ci) {
        // Cancelling at HEAD skips the entire native tick for as long as pause returns true.
        if (JanembaRestartRecovery.pause((WorldBossEntity)(Object)this)) ci.cancel();
    }

    @Inject(method = "finishTransformationSpawn", at = @At("TAIL"), require = 1)
    private void noea$transfer(DBSagasEntity replacement, boolean armed, CallbackInfo ci) {
        // Only a replacement that is itself a WorldBossEntity receives the state; other saga
        // entities are left alone.
        if ((Object)replacement instanceof WorldBossEntity next)
            JanembaRestartRecovery.transformed((WorldBossEntity)(Object)this, next);
    }
}
