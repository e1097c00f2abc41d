// Stand-in for the host mod's selected action mode
package com.dragonminez.common.stats.extras;

public enum ActionMode {
    FORM,
    STACK,
    RACIAL
}
