// Stand-in for Minecraft's block render shapes: invisible, animated by its block entity, or a model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
