/*
 * Fills one KiAttackData with fixed look, damage, cost and timing values, lets it compute derived
 * values, and stores it under the id from CandyBeamPolicy.SKILL, so the learn check and the
 * registry entry share one id.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.util.List;

/** Registers the Candy Beam attack unless an entry with its id already exists. */
public final class CandyBeamTechnique {
    public static void register() {
        try {
            // Any earlier entry with this id is kept, so calling register again changes nothing.
            if (PredefinedTechniques.REGISTRY.containsKey(CandyBeamPolicy.SKILL)) return;
            KiAttackData data = new KiAttackData();
            data.setId(CandyBeamPolicy.SKILL);
            data.setName("Candy Beam");
            data.setAuthor("Majin");
            data.setAllowedRaces(List.of("majin", "human"));
            data.setKiType(KiAttackData.KiType.LASER);
            data.setAnimation("ki.makkako");
            data.setUtility(KiAttackData.Utility.DAMAGE);
            data.setColorInterior(0xFFD2EE);
            data.setColorExterior(0xFF4FA3);
            data.setColorOutline(0x5A203E);
            data.setDamageMultiplier(3.0F);
            data.setSpeed(4.5F);
            data.setSize(0.58F);
            data.setArmorPenetration(100);
            data.setBaseCost(0.14D);
            data.setCastTime(22);
            data.setCooldown(100);
            // The technique's own TP cost is zero; CandyBeamPolicy.TP_COST is a separate value.
            data.setTpCost(0.0F);
            // Derived values are computed after every base value is set and before the entry is
            // put in the registry.
            data.calculateDerivedValues();
            PredefinedTechniques.REGISTRY.put(CandyBeamPolicy.SKILL, data);
        } catch (Throwable ignored) {
            // Registration failures are ignored so loading continues.
        }
    }

    private CandyBeamTechnique() {
    }
}
