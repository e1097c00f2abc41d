// Stand-in for the host mod's revive technique: a technique of class type REVIVE
package com.dragonminez.common.stats.techniques;

public class ReviveTechniqueData extends TechniqueData {
    @Override
    public String getTechClassType() {
        return "REVIVE";
    }
}
