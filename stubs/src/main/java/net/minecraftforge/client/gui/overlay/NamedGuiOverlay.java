// Stand-in for Forge's named GUI overlay: the id of one layer of the in-game HUD.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {
}
