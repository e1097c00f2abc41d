package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Recovery operations on a boss session: ownership check by boss id, snapshot from a previous
 * record, restore at a pause tick, and pause.
 */
public interface JanembaRecoverySession {
    boolean noea$owns(UUID bossId);
    CompoundTag noea$snapshot(CompoundTag previous);
    boolean noea$restore(CompoundTag record, long pauseTick, ServerLevel level);
    void noea$pause(long pauseTick);
}
