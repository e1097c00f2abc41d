// Stand-in for the host mod's strike technique: a technique of class type STRIKE
package com.dragonminez.common.stats.techniques;

public class StrikeAttackData extends TechniqueData {
    @Override
    public String getTechClassType() {
        return "STRIKE";
    }
}
