/*
 * Exposes the group, form and stack fields of FormSelectNode for reading.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dragonminez.client.gui.radial.nodes.FormSelectNode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = FormSelectNode.class, remap = false)
public interface FormSelectNodeAccessor {
    @Accessor("group")
    String noeabosses$getGroup();

    @Accessor("form")
    String noeabosses$getForm();

    @Accessor("stack")
    boolean noeabosses$isStack();
}
