// Stand-in for the host mod's raid type: an id and its definition's waves
package com.dragonminez.server.world.raid;

import com.dragonminez.common.config.RaidDefinition;

public class RaidType {
    private final String id;
    private final RaidDefinition definition;

    public RaidType(String id, RaidDefinition definition) {
        this.id = id;
        this.definition = definition;
    }

    public String id() {
        return this.id;
    }

    public RaidDefinition definition() {
        return this.definition;
    }

    public int waveCount() {
        return this.definition.getWaves() == null ? 0 : this.definition.getWaves().size();
    }

    public RaidDefinition.Wave wave(int index) {
        return this.definition.getWaves().get(index);
    }
}
