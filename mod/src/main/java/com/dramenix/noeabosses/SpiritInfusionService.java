/*
 * Turns a player's fully charged, still-held Spirit Bomb into a timed Spirit Infusion state kept
 * in the player's V090Data. tryAbsorb checks the charge, whether the player is free, and the
 * player's form, then finds the bomb. It writes the form, start tick, absorb-end tick, end tick,
 * projectile id and initial bomb size, and then stops charging and syncs. The player tick handler
 * draws the bomb in during the absorb window. Once that window ends it discards the bomb and plays
 * a burst, and it clears the state at expiry. clear resets every field, removes any remaining bomb
 * and stops the animation; death and logout call it without a message.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SpiritInfusionService {
	/**
	 * Form codes stored in spiritInfusionForm are 1, 2 and 3. The value 0 means no infusion, and
	 * classify also returns 0 for an ineligible player.
	 */
	public static final int BASE = 1;
	public static final int SPIRIT_SUPER_SAIYAN = BASE + 1;
	public static final int UNIVERSAL_BLUE = BASE + 2;
	/**
	 * Durations are in server ticks at the 20 per second that seconds uses. 80 ticks is 4 s of
	 * absorbing, followed by 2400 (120 s), 1800 (90 s) or 1200 (60 s) of active form.
	 */
	public static final long ABSORB_TICKS = 80L;
	public static final long BASE_TICKS = 40L * 60L;
	public static final long SUPER_SAIYAN_TICKS = 30L * 60L;
	public static final long BLUE_TICKS = 20L * 60L;
	/**
	 * Minimum charge percent accepted by tryAbsorb; any value at or above 174.99 counts as full.
	 */
	private static final float REQUIRED_CHARGE = 174.99F;

	/**
	 * Absorbs the player's fully charged Spirit Bomb into a Spirit Infusion form.
	 * Returns false when no full Spirit Bomb charge is active; otherwise the
	 * attempt is handled (started or denied with a message).
	 */
	public static boolean tryAbsorb(ServerPlayer player) {
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return false;
		var techniques = stats.getTechniques();

		// Three things must all hold: the charging technique is spiritbomb in any letter case, its
		// percent reaches REQUIRED_CHARGE, and the charge is still active.
		if (!"spiritbomb".equalsIgnoreCase(techniques.getChargingTechniqueId())
				|| techniques.getTechniqueChargePercent() < REQUIRED_CHARGE
				|| !techniques.isTechniqueChargeActive()) {
			return false;
		}
		V090Data data = V090Data.getOrMigrate(player);
		long now = now(player);
		// An infusion whose end tick has passed, but which tick has not yet cleared, does not
		// block a new one.
		if (data.spiritInfusionForm > 0 && now < data.spiritInfusionEnd) {
			deny(player, "message.noeabosses.spirit_infusion.already_active");
			return true;
		}
		// activeAbsorption at 0 or above counts as busy, so any negative value there means none.
		if (!player.m_6084_() || player.m_5833_() || player.m_5803_() || player.m_20159_()
				|| MasterFusionService.isActive(player) || data.activeAbsorption >= 0
				|| CloseRangeCombatService.isCommitted(player)
				|| FlyClashService.isCommitted(player)
				|| SparringMatchService.isPlayerBusyForFeature(player.m_20148_())) {
			deny(player, "message.noeabosses.spirit_infusion.busy");
			return true;
		}

		int form = classify(stats);
		if (form == 0) {
			deny(player, "message.noeabosses.spirit_infusion.invalid_form");
			return true;
		}
		// The form is checked before the bomb, so an invalid form is reported even when a bomb
		// exists.
		AbstractKiProjectile bomb = findBomb(player);
		if (bomb == null) {
			deny(player, "message.noeabosses.spirit_infusion.no_bomb");
			return true;
		}

		// Example: form 2 started at tick 1000 gives an absorbEnd of 1080 and an end of 1080 +
		// 1800 = 2880. The active time begins only after absorbing.
		long duration = duration(form);
		data.spiritInfusionForm = form;
		data.spiritInfusionStart = now;
		data.spiritInfusionAbsorbEnd = now + ABSORB_TICKS;
		data.spiritInfusionEnd = data.spiritInfusionAbsorbEnd + duration;
		data.spiritInfusionProjectileId = bomb.m_19879_();
		// The 0.25 floor sets the lowest size the shrink in drawBombIntoPlayer scales from.
		data.spiritInfusionInitialBombSize = Math.max(0.25F, bomb.getSize());
		V090Data.save(player, data);

		// Stop the technique charge and ki charging, then sync the stats.
		techniques.clearTechniqueCharge();
		stats.getStatus().setChargingKi(false);
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);

		V090Network.sync(player, data);
		NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
				player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1,
				"transf.berserker"), player);
		player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
				SoundSource.PLAYERS, 1.4F, form == UNIVERSAL_BLUE ? 0.75F : 0.95F);
		// The message shows only the active duration and leaves out the absorb window; for
		// example, 1800 ticks is shown as 90.
		player.m_213846_(Component.m_237110_(
				"message.noeabosses.spirit_infusion.started", displayName(form), seconds(duration))
				.m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
		return true;
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick in the END phase, only for a ServerPlayer on the server side.
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
				|| !(event.player instanceof ServerPlayer player)) return;
		V090Data data = V090Data.getOrMigrate(player);
		// Form 0 is the idle state that clear restores, so a player with no infusion returns here
		// every tick.
		if (data.spiritInfusionForm == 0) return;
		long now = now(player);
		// Expiry, or a failed player check, ends the infusion with the ended message. This test
		// runs before the absorb step, so an expired state never moves a bomb.
		if (now >= data.spiritInfusionEnd || !player.m_6084_()) {
			clear(player, data, true);
			return;
		}
		if (now < data.spiritInfusionAbsorbEnd) {
			drawBombIntoPlayer(player, data, now);
		} else if (data.spiritInfusionProjectileId >= 0) {
			discardBomb(player, data.spiritInfusionProjectileId);
			data.spiritInfusionProjectileId = -1;
			V090Data.save(player, data);
			V090Network.sync(player, data);
			NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
					player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1,
					""), player);
			burst(player, data.spiritInfusionForm);
		}
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		V090Data data = V090Data.getOrMigrate(player);
		if (data.spiritInfusionForm > 0) clear(player, data, false);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		V090Data data = V090Data.getOrMigrate(player);
		if (data.spiritInfusionForm > 0) clear(player, data, false);
	}

	private static int classify(StatsData stats) {
		var character = stats.getCharacter();
		// A Saiyan with no active form gets BASE. Any other race, or a Saiyan with an active stack
		// form, gets 0.
		if (!"saiyan".equalsIgnoreCase(character.getRace()) || character.hasActiveStackForm()) return 0;
		if (!character.hasActiveForm()) return BASE;
		String group = character.getActiveFormGroup();
		String form = character.getActiveForm();
		// Only these exact group and form pairs, in any letter case, map to the two upgraded
		// codes; every other active form returns 0.
		if ("supersaiyan".equalsIgnoreCase(group) && "supersaiyan".equalsIgnoreCase(form)) return SPIRIT_SUPER_SAIYAN;
		if ("godforms".equalsIgnoreCase(group) && "supersaiyanblue".equalsIgnoreCase(form)) return UNIVERSAL_BLUE;
		return 0;
	}

	private static AbstractKiProjectile findBomb(ServerPlayer player) {
		// Searches a box grown by 64 blocks around the player for owned, not yet fired spiritbomb
		// projectiles. It takes the nearest one by squared distance and returns null when none
		// match.
		return player.m_284548_().m_6443_(AbstractKiProjectile.class,
				        player.m_20191_().m_82400_(64.0D),
				        projectile -> projectile.isOwner(player) && !projectile.isFiring()
						        && "spiritbomb".equalsIgnoreCase(projectile.getTechniqueId()))
				.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
	}

	/** Pulls the bomb toward the player and shrinks it while it is being absorbed. */
	private static void drawBombIntoPlayer(ServerPlayer player, V090Data data, long now) {
		Entity entity = player.m_284548_().m_6815_(data.spiritInfusionProjectileId);
		// If the stored entity is gone, has been fired, is no longer owned, or is not a
		// spiritbomb, the whole infusion is cleared.
		if (!(entity instanceof AbstractKiProjectile bomb) || !bomb.isOwner(player) || bomb.isFiring()
				|| !"spiritbomb".equalsIgnoreCase(bomb.getTechniqueId())) {
			clear(player, data, true);
			return;
		}

		// progress runs from 0 at the start of absorbing toward 1 at the end, and pull runs from
		// 0.035 toward 0.09. Example: with 40 of 80 ticks left, remaining is 0.5, progress is 0.5
		// and pull is 0.0625.
		double remaining = Math.max(0.0, data.spiritInfusionAbsorbEnd - now) / (double) ABSORB_TICKS;
		double progress = 1.0D - remaining;
		double pull = 0.035D + progress * 0.055D;
		double targetX = player.m_20185_();
		double targetY = player.m_20186_() + player.m_20206_() * 0.62D;
		double targetZ = player.m_20189_();
		// Each tick moves the bomb by the pull fraction of its remaining gap to the target point,
		// so it closes in faster as progress grows. Zeroing its velocity afterwards leaves this
		// placement as its only movement.
		bomb.m_6034_(bomb.m_20185_() + (targetX - bomb.m_20185_()) * pull,
				bomb.m_20186_() + (targetY - bomb.m_20186_()) * pull,
				bomb.m_20189_() + (targetZ - bomb.m_20189_()) * pull);
		bomb.m_20334_(0.0D, 0.0D, 0.0D);
		// Size is 0.18 + 0.82 * (1 - progress²) times the initial size: 1.0 at the start, 0.795 at
		// progress 0.5 and near 0.18 at the end, with a floor of 0.12. Example: an initial size of
		// 0.25 would end at 0.045 and is raised to 0.12.
		double eased = 1.0D - progress * progress;
		bomb.setSize(Math.max(0.12F, data.spiritInfusionInitialBombSize * (float) (0.18D + 0.82D * eased)));
		// Horizontal motion is zeroed and upward motion is dropped, keeping only a fall, so the
		// player does not drift while absorbing.
		player.m_20334_(0.0D, Math.min(0.0D, player.m_20184_().f_82480_), 0.0D);
		player.f_19864_ = true;

		// Particles spawn on every third tick, counted from the start tick.
		if ((now - data.spiritInfusionStart) % 3L == 0L) {
			player.m_284548_().m_8767_(ParticleTypes.f_123810_, bomb.m_20185_(), bomb.m_20186_(), bomb.m_20189_(),
					14, 0.25D, 0.25D, 0.25D, 0.025D);
			player.m_284548_().m_8767_(ParticleTypes.f_123745_, player.m_20185_(),
					player.m_20186_() + player.m_20206_() * 0.55D, player.m_20189_(), 8, 0.45D, 0.7D, 0.45D, 0.015D);
		}
	}

	private static void clear(ServerPlayer player, V090Data data, boolean announce) {
		// The bomb is discarded before the id is reset to -1, because discardBomb reads the stored
		// id.
		discardBomb(player, data.spiritInfusionProjectileId);
		data.spiritInfusionForm = 0;
		data.spiritInfusionStart = 0L;
		data.spiritInfusionAbsorbEnd = 0L;
		data.spiritInfusionEnd = 0L;
		data.spiritInfusionInitialBombSize = 0.0F;
		data.spiritInfusionProjectileId = -1;
		V090Data.save(player, data);
		V090Network.sync(player, data);
		NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
				player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), player);
		if (announce) player.m_213846_(Component.m_237115_(
				"message.noeabosses.spirit_infusion.ended").m_130940_(ChatFormatting.BLUE));
	}

	private static void discardBomb(ServerPlayer player, int entityId) {
		// Only an owned spiritbomb projectile with this id is removed, so if the id now points at
		// some other entity, that entity is left alone.
		if (entityId < 0) return;
		Entity entity = player.m_284548_().m_6815_(entityId);
		if (entity instanceof AbstractKiProjectile projectile && projectile.isOwner(player)
				&& "spiritbomb".equalsIgnoreCase(projectile.getTechniqueId())) {
			projectile.m_146870_();
		}
	}

	private static void burst(ServerPlayer player, int form) {
		var level = player.m_284548_();
		level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
				SoundSource.PLAYERS, 2.0F, form == UNIVERSAL_BLUE ? 0.65F : 0.9F);
		level.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
				80, 0.8D, 1.2D, 0.8D, 0.08D);
		level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
				45, 0.8D, 1.2D, 0.8D, 0.05D);
	}

	/**
	 * Unknown codes, BASE included, fall back to the base duration and the base name.
	 */
	static long duration(int form) {
		return switch (form) {
			case SPIRIT_SUPER_SAIYAN -> SUPER_SAIYAN_TICKS;
			case UNIVERSAL_BLUE -> BLUE_TICKS;
			default -> BASE_TICKS;
		};
	}
	static String displayName(int form) { return switch (form) {
		case SPIRIT_SUPER_SAIYAN -> "Spirit Super Saiyan";
		case UNIVERSAL_BLUE -> "Universal Blue";
		default -> "Spirit Infusion";
	};}
	/**
	 * Every stored tick value comes from this one level's game time, so start and end ticks
	 * compare directly.
	 */
	private static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
	/**
	 * Rounds up: 1800 ticks gives 90 and 41 gives 3; negative input gives 0.
	 */
	private static int seconds(long ticks) { return Math.max(0, (int)Math.ceil(ticks / 20.0D)); }
	private static void deny(ServerPlayer player, String key) { player.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED)); }

	private SpiritInfusionService() {}
}
