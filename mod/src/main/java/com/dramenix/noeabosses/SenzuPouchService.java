/*
 * Handles server-side actions on the Senzu pouch kept in the player's V090Data: buying capacity
 * tiers from the Karin master, moving beans between inventory and pouch, eating a bean and
 * throwing one. Each action loads the data with getOrMigrate and checks its preconditions. On
 * failure it returns without feedback, except purchase, which sends a denial for missing level or
 * training points. On success it changes the data, saves it and syncs it to the client. Eating and
 * throwing share senzuCooldownEnd, an absolute game tick, and both refuse while illegalAction
 * reports the player busy.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.ThrownSenzuBeanEntity;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Server authority for the Senzu pouch and its bean cooldown. */
public final class SenzuPouchService {
	/**
	 * The target must be a Karin master the player spoke to recently, within the configured fusion
	 * range (compared squared) and in line of sight; otherwise the request is dropped silently.
	 */
	public static void purchase(ServerPlayer player, int masterId, int requestedTier) {
		Entity entity = player.m_9236_().m_6815_(masterId);
		if (!(entity instanceof MastersEntity master) || !"karin".equalsIgnoreCase(master.getMasterName())
				|| !V090DialogueTracker.isRecent(player, master, "karin")
				|| player.m_20280_(master) > square(V090Config.FUSION_RANGE.get()) || !player.m_142582_(master)) {
			return;
		}
		V090Data data = V090Data.getOrMigrate(player);
		// Tiers are bought one step at a time: only pouchTier + 1 within 0..3 is accepted. E.g. a
		// pouchTier of -1 can only buy tier 0, and the other methods treat a negative tier as
		// having no pouch.
		if (requestedTier != data.pouchTier + 1 || requestedTier < 0 || requestedTier > 3) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		int price = V090Config.pouchPrice(requestedTier);
		int requiredLevel = V090Config.pouchMinimumLevel(requestedTier);
		if (stats == null || stats.getLevel() < requiredLevel
				|| stats.getResources().getTrainingPoints() < price) {
			deny(player, "Pouch tier requires level " + requiredLevel + " and " + price + " TP.");
			return;
		}
		// Training points are removed only after both the level check and the price check pass.
		stats.getResources().removeTrainingPoints(price);
		data.pouchTier = requestedTier;
		// Buying tier 0 sets the bean count to zero, and sanitize runs on the updated data before
		// it is saved.
		if (requestedTier == 0) data.pouchBeans = 0;
		data.sanitize();
		V090Data.save(player, data);
		NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
		V090Network.sync(player, data);
		player.m_213846_(Component.m_237113_("Senzu pouch capacity is now " + data.pouchCapacity() + ".")
				.m_130940_(ChatFormatting.GREEN));
	}

	public static void depositOne(ServerPlayer player) {
		V090Data data = V090Data.getOrMigrate(player);
		// Deposits stop once the bean count reaches pouchCapacity.
		if (data.pouchTier < 0 || data.pouchBeans >= data.pouchCapacity()) return;
		// Scans slots in order and takes one bean from the first matching non-empty stack, then
		// saves, marks the inventory changed and syncs. If no stack matches, nothing changes.
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (stack.m_150930_(MainItems.SENZU_BEAN.get()) && !stack.m_41619_()) {
				stack.m_41774_(1);
				data.pouchBeans++;
				V090Data.save(player, data);
				player.m_150109_().m_6596_();
				V090Network.sync(player, data);
				return;
			}
		}
	}

	public static void withdrawOne(ServerPlayer player) {
		V090Data data = V090Data.getOrMigrate(player);
		if (data.pouchTier < 0 || data.pouchBeans <= 0) return;
		ItemStack bean = new ItemStack(MainItems.SENZU_BEAN.get());
		// A full inventory can leave the bean stack non-empty; the remainder is dropped at the
		// player and tied to the player's UUID. If the drop fails, the method returns before
		// decrementing, so the bean stays in the pouch.
		player.m_150109_().m_36054_(bean);
		if (!bean.m_41619_()) {
			ItemEntity dropped = player.m_36176_(bean, false);
			if (dropped == null) return;
			dropped.m_32061_();
			dropped.m_32052_(player.m_20148_());
		}
		data.pouchBeans--;
		V090Data.save(player, data);
		player.m_150109_().m_6596_();
		V090Network.sync(player, data);
	}

	public static void eat(ServerPlayer player) {
		V090Data data = V090Data.getOrMigrate(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		// now is an absolute game tick compared with senzuCooldownEnd, which both eat and
		// throwBean set from the same source.
		long now = player.f_8924_.m_129783_().m_46467_();
		// Besides the pouch cooldown, any item cooldown on the bean item also blocks eating.
		if (stats == null || data.pouchTier < 0 || data.pouchBeans <= 0 || now < data.senzuCooldownEnd
				|| player.m_36335_().m_41519_(MainItems.SENZU_BEAN.get()) || illegalAction(player, stats)) return;
		// Eating is refused only when health, energy and stamina are all at maximum; any one below
		// maximum lets it go ahead.
		boolean full = player.m_21223_() >= player.m_21233_()
				&& stats.getResources().getCurrentEnergy() >= stats.getMaxEnergy()
				&& stats.getResources().getCurrentStamina() >= stats.getMaxStamina();
		if (full) return;
		// Takes the longer of this mod's cooldown and the base game config's cooldown; e.g. 600
		// and 400 gives 600.
		int cooldown = Math.max(V090Config.SENZU_COOLDOWN_TICKS.get(),
				ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks());
		data.pouchBeans--;
		data.senzuCooldownEnd = now + cooldown;
		V090Data.save(player, data);
		// Fully restores health, energy and stamina, then mirrors the cooldown onto the bean
		// item's cooldown.
		player.m_21153_(player.m_21233_());
		stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
		stats.getResources().setCurrentStamina(stats.getMaxStamina());
		player.m_36335_().m_41524_(MainItems.SENZU_BEAN.get(), cooldown);
		player.m_21011_(InteractionHand.MAIN_HAND, true);
		player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.SENZU_BEAN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		if (player.m_9236_() instanceof ServerLevel level) {
			level.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 12, 0.4, 0.6, 0.4, 0.05);
		}
		// Energy and stamina live in StatsData, so they are sent in their own sync, separate from
		// V090Data.
		NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
		V090Network.sync(player, data);
	}

	public static void throwBean(ServerPlayer player) {
		V090Data data = V090Data.getOrMigrate(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		long now = player.f_8924_.m_129783_().m_46467_();
		if (stats == null || data.pouchTier < 0 || data.pouchBeans <= 0 || now < data.senzuCooldownEnd
				|| illegalAction(player, stats)) return;
		// The bean spawns slightly below eye height and is launched along the player's look
		// direction.
		ThrownSenzuBeanEntity bean = new ThrownSenzuBeanEntity(player.m_9236_(), player);
		bean.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
		bean.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.5F, 0.25F);
		// If the level refuses to add the entity, no bean is used and no cooldown starts.
		if (!player.m_9236_().m_7967_(bean)) return;
		data.pouchBeans--;
		// Unlike eat, throwing uses only this mod's cooldown value and sets no item cooldown.
		data.senzuCooldownEnd = now + V090Config.SENZU_COOLDOWN_TICKS.get();
		V090Data.save(player, data);
		player.m_21011_(InteractionHand.MAIN_HAND, true);
		V090Network.sync(player, data);
	}

	/**
	 * True when the player is dead, in one of several vanilla states, stunned, charging ki or an
	 * action, knocked down, committed to close-range combat or a fly clash, or busy in a sparring
	 * match.
	 */
	private static boolean illegalAction(ServerPlayer player, StatsData stats) {
		return !player.m_6084_() || player.m_5833_() || player.m_5803_() || player.m_6117_()
				|| stats.getStatus().isStunned() || stats.getStatus().isChargingKi()
				|| stats.getStatus().isActionCharging() || stats.getStatus().isKnockedDown()
				|| CloseRangeCombatService.isCommitted(player) || FlyClashService.isCommitted(player)
				|| SparringMatchService.isPlayerBusyForFeature(player.m_20148_());
	}
	private static double square(double value) { return value * value; }
	/**
	 * Sends literal, untranslated text in red.
	 */
	private static void deny(ServerPlayer player, String message) {
		player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
	}
	private SenzuPouchService() {}
}
