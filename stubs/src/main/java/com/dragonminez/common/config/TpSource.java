// Stand-in for the host mod's training point sources
package com.dragonminez.common.config;

public enum TpSource {
    PASSIVE,
    COMBAT,
    QUEST
}
