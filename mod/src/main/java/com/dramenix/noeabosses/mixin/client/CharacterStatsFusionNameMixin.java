/*
 * Shows a fusion name on the character stats screen. The player name drawn in renderPlayerInfo is
 * replaced with the V090Data fusionDisplayName while fusion recovery is active and that name is
 * non-empty. Left clicks on the name band open FusionRenameScreen, but only for the fusion's
 * controller; every other click goes to the base handler.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.FusionRenameScreen;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CharacterStatsScreen.class, remap = false)
public abstract class CharacterStatsFusionNameMixin extends BaseMenuScreen {
	protected CharacterStatsFusionNameMixin(Component title) {
		super(title);
	}

	@Redirect(
			method = "renderPlayerInfo",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/player/LocalPlayer;getName()Lnet/minecraft/network/chat/Component;",
					remap = true),
			remap = false)
	private Component noeabosses$fusionName(LocalPlayer player) {
		V090Data data = V090ClientState.get(player.m_20148_());
		// Falls back to the player's own name when no fusion is recovering or the display name is
		// empty.
		return data.fusionRecovery && !data.fusionDisplayName.isEmpty()
				? Component.m_237113_(data.fusionDisplayName)
				: player.m_7755_();
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (button == 0 && player != null && isNotAnimating()) {
			V090Data data = V090ClientState.get(player.m_20148_());
			double uiX = toUiX(mouseX);
			double uiY = toUiY(mouseY);
			int center = getUiWidth() / 2;
			// The hit box is 180 UI units wide around the screen centre and spans y 14 to 33; for
			// example, a UI width of 400 gives centre 200 and x from 110 to 290. The controller is
			// identified by comparing the player's UUID string with fusionControllerUuid.
			if (data.fusionRecovery
					&& !data.fusionDisplayName.isEmpty()
					&& player.m_20148_().toString().equals(data.fusionControllerUuid)
					&& uiX >= center - 90
					&& uiX <= center + 90
					&& uiY >= 14
					&& uiY <= 33) {
				Minecraft.m_91087_().m_91152_(new FusionRenameScreen(
						(CharacterStatsScreen) (Object) this,
						data.fusionDisplayName));
				// Returning true consumes the click, so the base screen does not handle it as
				// well.
				return true;
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}
}
