// Stand-in for the host mod's skill update request, named by this add-on's mixins
package com.dragonminez.common.network.C2S;

public class UpdateSkillC2S {
    public enum SkillAction {
        UPGRADE, TOGGLE
    }
}
