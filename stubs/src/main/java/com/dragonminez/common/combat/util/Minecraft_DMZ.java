// Stand-in for the host mod's client hook on the game: cancels the arm upswing of an attack
package com.dragonminez.common.combat.util;

public interface Minecraft_DMZ {
    void cancelUpswing();
}
