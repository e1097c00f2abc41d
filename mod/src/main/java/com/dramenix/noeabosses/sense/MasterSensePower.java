/*
 * Builds a fixed table of sensed power per master name once at class load and looks names up in
 * it, returning 0 for a null or unknown name.
 */
package com.dramenix.noeabosses.sense;

import com.dramenix.noeabosses.SparringRoster;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MasterSensePower {
    /**
     * Each roster master gets its strongest fighter's battlePower, or 0 if it has no fighters. The
     * fixed entries are put afterwards, so they replace any roster value under the same key.
     */
    private static final Map<String, Double> POWERS = new LinkedHashMap<>();
    static { for (String master : SparringRoster.supportedMasters()) POWERS.put(master, SparringRoster.forMaster(master).stream().mapToDouble(fighter -> fighter.battlePower()).max().orElse(0)); POWERS.put("dende",10000D); POWERS.put("guru",10000D); POWERS.put("kaiosama",3500D); POWERS.put("popo",1030D); POWERS.put("enma",1300D); POWERS.put("uranai",30D); POWERS.put("toribot",1.0E18D); }
    /**
     * For example, "MASTER_POPO" lowercases to "master_popo", loses the prefix and yields 1030.
     */
    public static double power(String name) { if(name==null) return 0; String key=name.toLowerCase(Locale.ROOT).replace("master_","").replace("_master",""); return POWERS.getOrDefault(key,0D); }
    public static Map<String,Double> profiles() { return Collections.unmodifiableMap(POWERS); }
    private MasterSensePower() {}
}
