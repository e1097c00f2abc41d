// Stand-in for the host mod's action modes: which kind of transformation the action key selects
package com.dragonminez.common.stats.extras;

public enum ActionMode {
    FORM,
    STACK,
    RACIAL
}
