// Stand-in for the host mod's combat config: plain values read from JSON
package com.dragonminez.common.config;

public class CombatConfig {
    private double kiProtectionCostRatio = 1.0D;
    private double kiProtectionMitigationPerLevel = 0.05D;
    private double baselineFormDrain = 1.0D;
    private Double combatFlySprintSpeed = 1.0D;

    public double getKiProtectionCostRatio() {
        return this.kiProtectionCostRatio;
    }

    public double getKiProtectionMitigationPerLevel() {
        return this.kiProtectionMitigationPerLevel;
    }

    public double getBaselineFormDrain() {
        return this.baselineFormDrain;
    }

    public Double getCombatFlySprintSpeed() {
        return this.combatFlySprintSpeed;
    }
}
