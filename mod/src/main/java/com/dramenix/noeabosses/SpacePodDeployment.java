/*
 * Lets a player use the NAVE_SAIYAN_ITEM in the DeepSpaceTravel.SPACE dimension with no block in
 * reach, which spawns a space pod at their position and seats them in it in place of the item's
 * normal use. The handler runs on both sides. The client only reports success, while the server
 * builds, checks, places and mounts the pod and then charges the item.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SpacePodDeployment {
	@SubscribeEvent
	public static void useInAir(PlayerInteractEvent.RightClickItem event) {
		Player player = event.getEntity(); ItemStack stack = event.getItemStack();
		// A MISS from the reach-length pick means no block is targeted, which separates this
		// mid-air deployment from the item's ordinary use on a block.
		if (player.level().dimension().equals(DeepSpaceTravel.SPACE) && stack.is(MainItems.NAVE_SAIYAN_ITEM.get()) && V1Config.value(V1Config.POD_AIR_DEPLOYMENT) && player.pick(player.getBlockReach(), 1, false).getType() == HitResult.Type.MISS) {
			// Cancelling before the remaining checks stops the item's own use from running even
			// when deployment is refused below.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.FAIL);
			if (!player.isAlive() || player.isSpectator() || player.isPassenger() || player.getCooldowns().isOnCooldown(stack.getItem())) return;
			if (player.level().isClientSide) {
				event.setCancellationResult(InteractionResult.SUCCESS);
				return;
			}
			if (!(player instanceof ServerPlayer serverPlayer) || AtmosphereTravelService.active(serverPlayer)) return;
			ServerLevel right = serverPlayer.serverLevel();
			SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), right);
			pod.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0F);
			// The pod's box must lie inside the world border and be free of collisions; the player
			// is excluded from the collision check because they stand inside it.
			if (!right.getWorldBorder().isWithinBounds(pod.getBoundingBox()) || !right.noCollision(player, pod.getBoundingBox())) {
				player.displayClientMessage(Component.literal("There isn't enough room to deploy your space pod here."), true);
				return;
			}
			if (stack.hasCustomHoverName()) pod.setCustomName(stack.getHoverName());
			pod.setOpenNave(false);
			if (!right.addFreshEntity(pod)) return;
			// Riding is forced. If mounting still fails, the freshly added pod is discarded so no
			// empty pod is left behind.
			if (!player.startRiding(pod, true)) {
				pod.discard();
				return;
			}
			player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0F;
			// The 10-tick cooldown feeds the isOnCooldown check above and blocks rapid repeat
			// deployments.
			player.awardStat(Stats.ITEM_USED.get(stack.getItem())); player.getCooldowns().addCooldown(stack.getItem(), 10);
			if (!player.getAbilities().instabuild) stack.shrink(1);
			serverPlayer.containerMenu.broadcastChanges();
			right.gameEvent(player, GameEvent.ENTITY_PLACE, pod.position());
			event.setCancellationResult(InteractionResult.CONSUME);
		}
	}

	private SpacePodDeployment() {}
}
