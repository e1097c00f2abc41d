/*
 * Exposes the customization screen's private character field and its syncCharacter method. Other
 * mixins reach them by casting the screen to this interface.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.common.stats.character.Character;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = CharacterCustomizationScreen.class, remap = false)
public interface AlienCreatorAccessor {
    @Accessor("character")
    Character noea$character();

    @Invoker("syncCharacter")
    void noea$syncCharacter();
}
