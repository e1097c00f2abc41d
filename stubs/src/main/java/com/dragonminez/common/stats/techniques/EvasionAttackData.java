// Stand-in for the host mod's evasion technique
package com.dragonminez.common.stats.techniques;

public class EvasionAttackData extends TechniqueData {
    @Override
    public String getTechClassType() {
        return "EVASION";
    }
}
