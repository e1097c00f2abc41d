/*
 * Holds back an earned raid omen while the player's party is not admitted, then releases it. defer
 * marks the omen's expiry as reserved by copying the pending raid type into a second tag, and
 * pending requires that tag to match the native one. A player tick handler calls resume at most
 * once every 20 ticks. resume keeps the effect alive in 40-tick pieces until the party problem
 * clears, then ends the effect and runs the native omen-expiry trigger. Clone and login carry the
 * reservation over to a new player object and announce it.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.server.world.raid.RaidTriggerEvents;
import com.dragonminez.server.world.raid.RaidTypes;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NativeRaidOmenReservation {
	public static final String NATIVE_TAG = "dmz_pending_raid";
	public static final String RESERVATION = "NoeaNativeRaidOmenReservation";

	private static final int HOLD_TICKS = 40;
	/**
	 * Tick of each player's last check; weak keys let players that are no longer referenced drop
	 * out.
	 */
	private static final Map<ServerPlayer, Integer> LAST_CHECK = new WeakHashMap<>();

	private NativeRaidOmenReservation() {}

	public static boolean pending(ServerPlayer player) {
		String type = player.getPersistentData().m_128461_(RESERVATION);
		// Both tags must be non-blank and equal, so a native tag that was changed or cleared
		// elsewhere makes the reservation stale.
		return !type.isBlank() && type.equals(player.getPersistentData().m_128461_(NATIVE_TAG));
	}

	public static boolean defer(MobEffectEvent.Expired event) {
		MobEffectInstance effect = event.getEffectInstance();
		if (effect == null || effect.m_19544_() != MainEffects.RAID_WRATH.get() || !(event.getEntity() instanceof ServerPlayer player))
			return false;
		String type = player.getPersistentData().m_128461_(NATIVE_TAG);
		// Returning false leaves unknown raid types and admitted parties to the normal expiry
		// path.
		if (type.isBlank() || RaidTypes.get(type) == null) return false;
		Component problem = ActivityAdmission.nativePartyProblem(player, true);
		if (problem == null) return false;

		boolean first = !pending(player);
		player.getPersistentData().m_128359_(RESERVATION, type);
		// The messages go out only when the reservation is new, not on each later expiry of the
		// 40-tick hold effect.
		if (first) {
			player.m_213846_(problem);
			player.m_213846_(Component.m_237113_("Your earned raid omen is waiting for your party to finish. It resumes automatically; milk or effect removal cancels it."));
		}
		return true;
	}

	public static void removed(MobEffectEvent.Remove event) {
		if (event.getEffect() == MainEffects.RAID_WRATH.get() && event.getEntity() instanceof ServerPlayer player)
			player.getPersistentData().m_128473_(RESERVATION);
	}

	public static void resume(ServerPlayer player) {
		if (!pending(player)) {
			player.getPersistentData().m_128473_(RESERVATION);
			return;
		}
		if (!player.m_6084_() || player.m_5833_()) return;
		String type = player.getPersistentData().m_128461_(RESERVATION);
		Component problem = ActivityAdmission.nativePartyProblem(player, true);
		if (problem != null) {
			MobEffectInstance effect = player.m_21124_(MainEffects.RAID_WRATH.get());
			// The effect is topped up only when fewer than 40 ticks remain, so a longer effect is
			// never shortened.
			if (effect == null || effect.m_19557_() < HOLD_TICKS)
				player.m_7292_(new MobEffectInstance(MainEffects.RAID_WRATH.get(), HOLD_TICKS, 0, false, true, true));
			return;
		}
		player.m_21195_(MainEffects.RAID_WRATH.get());
		// If the effect survives removal, both tags are written again in case removal handling
		// such as removed cleared them, and the next check tries again.
		if (player.m_21023_(MainEffects.RAID_WRATH.get())) {
			player.getPersistentData().m_128359_(NATIVE_TAG, type);
			player.getPersistentData().m_128359_(RESERVATION, type);
			return;
		}
		player.getPersistentData().m_128473_(RESERVATION);
		player.getPersistentData().m_128359_(NATIVE_TAG, type);
		// The reservation is cleared first, then the native expiry handler runs with a
		// zero-duration instance and the restored type in NATIVE_TAG.
		RaidTriggerEvents.onOmenExpired(new MobEffectEvent.Expired(player, new MobEffectInstance(MainEffects.RAID_WRATH.get(), 0)));
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !pending(player)) return;
		Integer last = LAST_CHECK.get(player);
		// Skips the check if fewer than 20 ticks have passed; a tick count below the stored one,
		// as after the counter resets, runs the check at once.
		if (last != null && player.f_19797_ >= last && player.f_19797_ - last < 20) return;
		LAST_CHECK.put(player, player.f_19797_);
		resume(player);
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		CompoundTag old = event.getOriginal().getPersistentData();
		String type = old.m_128461_(RESERVATION);
		// Only a valid pending reservation is copied to the new player.
		if (type.isBlank() || !type.equals(old.m_128461_(NATIVE_TAG))) return;
		event.getEntity().getPersistentData().m_128359_(NATIVE_TAG, type);
		event.getEntity().getPersistentData().m_128359_(RESERVATION, type);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && pending(player))
			player.m_213846_(Component.m_237113_("Your saved raid omen is waiting for party admission and will resume automatically. Milk or effect removal cancels it."));
	}
}
