/*
 * Mixin accessor interface that exposes the chicken model's private head, body, leg, wing and beak
 * parts to code that casts a ChickenModel to it. noea$wattle reads the field named redThing.
 */
package com.dramenix.noeabosses.mixin.client;

import net.minecraft.client.model.ChickenModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChickenModel.class)
public interface ChickenModelAccessor {
    @Accessor("head") ModelPart noea$head();
    @Accessor("body") ModelPart noea$body();
    @Accessor("leftLeg") ModelPart noea$leftLeg();
    @Accessor("rightLeg") ModelPart noea$rightLeg();
    @Accessor("leftWing") ModelPart noea$leftWing();
    @Accessor("rightWing") ModelPart noea$rightWing();
    @Accessor("beak") ModelPart noea$beak();
    @Accessor("redThing") ModelPart noea$wattle();
}
