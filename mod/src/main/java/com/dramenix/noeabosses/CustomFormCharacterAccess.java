package com.dramenix.noeabosses;

import net.minecraft.world.entity.player.Player;

/** Accessors that bind a character to its Forge owner and expose its Created Form design. */
public interface CustomFormCharacterAccess {
    void noea$bindForgeOwner(Player owner);

    CustomFormDesign noea$forgeDesign();

    int noea$forgeBodyType(int requestedForm);
}
