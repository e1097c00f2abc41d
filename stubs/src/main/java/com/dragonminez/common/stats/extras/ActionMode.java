// Stand-in for the host mod's action modes: what the action key powers up, a kind of transformation or the fusion dance
package com.dragonminez.common.stats.extras;

public enum ActionMode {
    FORM,
    STACK,
    RACIAL,
    FUSION
}
