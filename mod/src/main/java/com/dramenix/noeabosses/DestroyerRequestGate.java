/*
 * Refuses client requests whose sequence number is not higher than the last one accepted for that
 * player, tracked in one shared concurrent map; reset and clear drop entries so numbering can
 * restart.
 */
package com.dramenix.noeabosses;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player monotonically increasing client sequence gate. */
public final class DestroyerRequestGate {
    private static final ConcurrentHashMap<UUID,Long> LAST_SEQUENCE=new ConcurrentHashMap<>();

    /**
     * compute updates the player's entry atomically, and the one-element array carries the outcome
     * out of the lambda. Null ids and sequences of 0 or below are refused; with 5 stored, 5 is
     * refused while 7 is accepted and stored.
     */
    public static boolean accept(UUID playerId,long sequence){
        if(playerId==null||sequence<=0L)return false;boolean[]accepted={false};
        LAST_SEQUENCE.compute(playerId,(ignored,previous)->{
            if(previous!=null&&sequence<=previous)return previous;
            accepted[0]=true;return sequence;});
        return accepted[0];
    }
    public static void reset(UUID playerId){if(playerId!=null)LAST_SEQUENCE.remove(playerId);}
    public static void clear(){LAST_SEQUENCE.clear();}
    private DestroyerRequestGate(){}
}
