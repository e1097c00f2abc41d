// Stand-in for the host mod's battle power holder: an entity's battle power, read and set
package com.dragonminez.common.init.entities;

public interface IBattlePower {
    int getBattlePower();

    void setBattlePower(int battlePower);
}
