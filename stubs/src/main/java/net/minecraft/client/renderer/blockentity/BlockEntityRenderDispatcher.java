// Stand-in for the game's block entity renderer dispatcher: the renderers are made from the providers registered
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
