package com.dramenix.noeabosses;

import net.minecraft.nbt.Tag;

/**
 * Getter and setter pairs for per-entity recovery state: the stored recovery tag, a loaded flag,
 * waiting and blocked flags, and a pause tick.
 */
public interface JanembaRecoveryEntity {
    Tag noea$recovery();
    void noea$recovery(Tag recovery);
    boolean noea$loadedRecovery();
    void noea$loadedRecovery(boolean loaded);
    boolean noea$waiting();
    void noea$waiting(boolean waiting);
    boolean noea$blocked();
    void noea$blocked(boolean blocked);
    long noea$pauseTick();
    void noea$pauseTick(long pauseTick);
}
