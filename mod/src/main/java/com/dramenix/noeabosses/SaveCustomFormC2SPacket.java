/*
 * Carries a form-creator save request from client to server and applies it on the server thread
 * once it passes a series of checks. The constructor and encode handle the fields in the same
 * order: entity id, tier, then the design. handle queues apply on the main thread. apply rejects
 * the request with a red chat message when the designer entity is gone or too far, the design is
 * invalid, the character is missing, the tier is locked or the appearance is not offered.
 * Otherwise it writes the design into the player's V090Data, saves it and syncs stats and data
 * back to clients.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server authority for the form creator.
 */
public record SaveCustomFormC2SPacket(int entityId, int tier, CustomFormDesign design) {
	/**
	 * Compared against a squared distance, so this is a 12-block reach, and no square root is
	 * needed.
	 */
	private static final double MAX_DISTANCE_SQUARED = 12.0D * 12.0D;

	/**
	 * Reads fields in the exact order encode writes them; changing one side without the other
	 * corrupts every later read.
	 */
	public SaveCustomFormC2SPacket(FriendlyByteBuf buffer) {
		this(buffer.m_130242_(), buffer.m_130242_(), new CustomFormDesign(buffer));
	}

	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130130_(entityId);
		buffer.m_130130_(tier);
		design.encode(buffer);
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		ServerPlayer player = context.getSender();
		if (player != null) {
			// apply touches the level and player data, so it is deferred to the server thread; a
			// packet with no sender player is dropped but still marked handled.
			context.enqueueWork(() -> apply(player));
		}
		context.setPacketHandled(true);
	}

	private void apply(ServerPlayer player) {
		Entity entity = player.m_284548_().m_6815_(entityId);
		if (!(entity instanceof FormDesignerEntity) || !entity.m_6084_()
				|| player.m_20280_(entity) > MAX_DISTANCE_SQUARED) {
			reject(player, "message.noeabosses.form_creator.missing");
			return;
		}
		if (design == null || !design.valid()) {
			reject(player, "message.noeabosses.form_creator.invalid");
			return;
		}
		// Throttle: a save within 5 ticks of the previous one is silently ignored, and a stored 0
		// skips the check. E.g. last 100 and now 103 returns, while now 105 proceeds. The tick is
		// stored before the later checks, so a request that is then rejected still opens a new
		// window.
		long tick = player.m_284548_().m_46467_();
		long lastTick = player.getPersistentData().m_128454_("NoeaFormCreatorSaveTick");
		if (lastTick > 0L && tick - lastTick < 5L) return;
		player.getPersistentData().m_128356_("NoeaFormCreatorSaveTick", tick);

		StatsData statsData = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (statsData == null || statsData.getCharacter() == null || statsData.getSkills() == null) {
			reject(player, "message.noeabosses.form_creator.no_character");
			return;
		}
		V090Data data = V090Data.getOrMigrate(player);
		// Only tiers 1 and 2 exist, and the unlocked customFormTier must reach the requested one;
		// tier 2 with customFormTier 1 is locked.
		if (tier < 1 || tier > 2 || data.customFormTier < tier) {
			reject(player, "message.noeabosses.form_creator.locked");
			return;
		}
		// The catalog is built from the character's race and gender, so an appearance accepted for
		// one race can be refused for another.
		CustomFormOptions catalog = CustomFormOptions.discover(statsData.getCharacter().getRaceName(),
				statsData.getCharacter().getGender());
		if (!catalog.accepts(design.appearance())) {
			reject(player, "message.noeabosses.form_creator.invalid");
			return;
		}
		// The design is written and saved first so that the cache refresh, skill reconciliation
		// and both syncs below all see the new values.
		design.apply(data, tier);
		V090Data.save(player, data);
		// Refresh the character's cached Oozaru data after the design changed.
		statsData.getCharacter().updateOozaruCache();
		player.m_6210_();
		CustomFormService.reconcileUnlockedSkill(statsData, data);
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
		V090Network.sync(player, data);
		// Tier 2 reports the second form's name; tier 1 reports the first.
		player.m_213846_(Component.m_237110_("message.noeabosses.form_creator.saved",
				tier >= 2 ? data.customForm2Name : data.customFormName).m_130940_(ChatFormatting.AQUA));
	}

	private static void reject(ServerPlayer player, String key) {
		player.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED));
	}
}
