/*
 * Lets outside code write MastersEntity's masterName field by casting the entity to this
 * interface.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.init.entities.MastersEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for the master's name field.
 */
@Mixin(value = MastersEntity.class, remap = false)
public interface MastersEntityAccessor {

	@Accessor("masterName")
	void noeabosses$setMasterName(String name);
}
