/*
 * Lists the four ranks of the divine office with their display titles, parses a stored string back
 * into a rank, and marks which ranks carry Destruction Energy.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

/** Per-character divine-office state. */
public enum DestroyerRank {
    NONE("Uninitiated"),
    CANDIDATE("Destroyer Candidate"),
    APPRENTICE("God of Destruction Apprentice"),
    DESTROYER("God of Destruction");
    private final String displayName;
    DestroyerRank(String displayName){this.displayName=displayName;}
    public String displayName(){return displayName;}
    public boolean hasDestructionEnergy(){return this==APPRENTICE||this==DESTROYER;}
    /**
     * Matching ignores case and surrounding spaces, so " apprentice " gives APPRENTICE; null,
     * blank or unknown text gives NONE instead of an exception.
     */
    public static DestroyerRank parse(String raw){if(raw==null||raw.isBlank())return NONE;try{return valueOf(raw.trim().toUpperCase(Locale.ROOT));}catch(IllegalArgumentException ignored){return NONE;}}
}
