/*
 * Registers three hakai ki attacks in PredefinedTechniques.REGISTRY and lets callers test whether
 * a technique id is one of them. All three share a purple colour scheme, full armour penetration,
 * zero TP cost and the DAMAGE utility. They differ in ki type, animation, damage multiplier,
 * speed, size, cast time, cooldown and base cost.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.util.Collections;

public final class DivineTechniques {
    public static final String HAKAI_SPHERE_ID = "noea_hakai_sphere";
    public static final String HAKAI_GRAB_ID = "noea_hakai_erasure_grab";
    public static final String HAKAI_BEAM_ID = "noea_hakai_beam";

    private DivineTechniques() {
    }

    /**
     * Called every 20 client ticks and at server start. Ids already present are skipped, so
     * repeated calls leave earlier entries untouched. A Throwable stops the remaining
     * registrations and is swallowed.
     */
    public static void register() {
        try {
            registerHakai(HAKAI_SPHERE_ID, "Hakai Sphere", KiAttackData.KiType.GIANT_BALL, "ki.large_ball", 12f, 1.05f, 2.65f, 36, 220, 0.28);
            registerHakai(HAKAI_BEAM_ID, "Pure Hakai Beam", KiAttackData.KiType.LASER, "ki.makkako", 9.6f, 4.20f, 0.72f, 18, 150, 0.18);
            registerHakai(HAKAI_GRAB_ID, "Hakai: Erasure Grab", KiAttackData.KiType.LASER, "combat.one_handed_slam", 1f, 1.00f, 0.10f, 1, 240, 0.08);
        } catch (Throwable ignored) {
        }
    }

    private static void registerHakai(String id, String name, KiAttackData.KiType type, String animation, float damage, float speed, float size, int cast, int cd, double cost) {
        // An entry already under this id wins, even if it was not built here.
        if (PredefinedTechniques.REGISTRY.containsKey(id))
            return;
        KiAttackData t = new KiAttackData();
        t.setId(id);
        t.setName(name);
        t.setAuthor("Beerus");
        t.setAllowedRaces(Collections.singletonList("ALL"));
        t.setKiType(type);
        t.setAnimation(animation);
        t.setUtility(KiAttackData.Utility.DAMAGE);
        t.setColorInterior(0xB969FF);
        t.setColorExterior(0x69209A);
        t.setColorOutline(0xF4D8FF);
        t.setDamageMultiplier(damage);
        t.setSpeed(speed);
        t.setSize(size);
        t.setArmorPenetration(100);
        t.setBaseCost(cost);
        t.setCastTime(cast);
        t.setCooldown(cd);
        t.setTpCost(0F);
        // Runs after every setter, so the derived values reflect the settings above.
        t.calculateDerivedValues();
        PredefinedTechniques.REGISTRY.put(id, t);
    }

    public static boolean isHakaiTechnique(String id) {
        // The match is exact and case-sensitive, and null gives false.
        return HAKAI_SPHERE_ID.equals(id) || HAKAI_BEAM_ID.equals(id) || HAKAI_GRAB_ID.equals(id);
    }
}
