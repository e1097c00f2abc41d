// Stand-in for the host mod's evasion technique: a technique of class type EVASION
package com.dragonminez.common.stats.techniques;

public class EvasionAttackData extends TechniqueData {
    @Override
    public String getTechClassType() {
        return "EVASION";
    }
}
