// Stand-in for the host mod's skill update request: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.network.C2S;

public class UpdateSkillC2S {
    public enum SkillAction {
        UPGRADE, TOGGLE
    }
}
