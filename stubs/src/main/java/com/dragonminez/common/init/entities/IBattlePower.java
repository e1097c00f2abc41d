// Stand-in for the host mod's battle power holder
package com.dragonminez.common.init.entities;

public interface IBattlePower {
    int getBattlePower();

    void setBattlePower(int battlePower);
}
