// Stand-in for the host mod's attack helper: whether a ki weapon is out; the stand-in has no ki weapons
package com.dragonminez.common.combat.logic.player;

import net.minecraft.world.entity.player.Player;

public class PlayerAttackHelper {
    public static boolean isKiWeaponActive(Player player) {
        return false;
    }
}
