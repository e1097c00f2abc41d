// Stand-in for the host mod's training point sources: the kinds of training point gain
package com.dragonminez.common.config;

public enum TpSource {
    PASSIVE,
    COMBAT,
    QUEST
}
