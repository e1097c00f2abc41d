/*
 * Spawns a client-side instance of the fighter's registered entity type and wraps it in a callback
 * that draws it scaled and clipped to a box.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.entity.SparringMasterEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds a GUI mannequin for Fusion Expert fighters that have no authored
 * portrait, drawn with the vanilla inventory entity renderer.
 */
public final class FusionFighterPortrait {

	public static TournamentFighterButton.Portrait create(SparringRoster.Fighter fighter) {
		Minecraft mc = Minecraft.getInstance();
		// Gives null with no loaded level, a null fighter, an unregistered type or a non-living
		// entity.
		if (mc.level == null || fighter == null) {
			return null;
		}
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(fighter.entityType());
		if (type == null) {
			return null;
		}
		Entity entity = type.create(mc.level);
		if (!(entity instanceof LivingEntity model)) {
			return null;
		}
		if (model instanceof Mob mob) {
			mob.setNoAi(true);
		}
		// Only special fighters get their style applied to the display model.
		if (model instanceof SparringMasterEntity master && fighter.isSpecial()) {
			master.setStyle(fighter.style());
		}
		model.setInvisible(false);
		return (graphics, x, y, width, height) -> {
			// Fits the bounding box plus margin into the box. Floors of 1.9 and 1.1 stop small
			// entities being blown up. For a 54x62 box and a 0.6x1.8 entity, min(62/2.15, 54/1.1)
			// truncates to 28.
			int scale = Math.max(1, (int) Math.min(height / Math.max(1.9f, model.getBbHeight() + 0.35f),
					width / Math.max(1.1f, model.getBbWidth() + 0.4f)));
			// Clipping keeps the model inside its button, and finally releases the scissor even if
			// rendering throws.
			graphics.enableScissor(x, y, x + width, y + height);
			try {
				InventoryScreen.renderEntityInInventoryFollowsMouse(graphics,
						x + width / 2, y + height - 1, scale, 12f, 0f, model);
			} finally {
				graphics.disableScissor();
			}
		};
	}

	private FusionFighterPortrait() {
	}
}
