/*
 * Allows at most one loaded entity per role, per level, per server. When a recognised entity joins
 * a server level, it claims a "level|role" key for its UUID, and a join by a different UUID for a
 * claimed key is cancelled. A leave releases the key only if the leaving entity is its owner.
 * Claims sit in a WeakHashMap keyed by server, and every access synchronises on that map.
 * loadedOwner lets package code resolve the current owner entity.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;
import com.dramenix.noeabosses.entity.GrandPriestEntity;
import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CanonicalNpcLifecycleEvents {
	/**
	 * Maps each server weakly to a map from "<level key>|<role>" to the owning UUID. Neither map
	 * is thread-safe, so every access is synchronised on this one.
	 */
	private static final Map<MinecraftServer, Map<String, UUID>> CLAIMS = new WeakHashMap<>();

	private CanonicalNpcLifecycleEvents() {
	}

	/**
	 * LOWEST priority with receiveCanceled lets this handler see other handlers' final decision.
	 * An already cancelled join returns early, so a blocked entity never takes a claim.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level))
			return;
		Entity entity = event.getEntity();
		String role = role(entity);
		if (role == null)
			return;
		// The key joins the level key and the role with a bar, so the same role may have one owner
		// in each level.
		String key = level.m_46472_().m_135782_() + "|" + role;
		boolean allowed;
		synchronized (CLAIMS) {
			Map<String, UUID> serverClaims = CLAIMS.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>());
			// Claiming under the lock means two concurrent joins for the same key cannot both
			// succeed. A rejoin with the same UUID is still allowed.
			allowed = claim(serverClaims, key, entity.m_20148_());
		}
		if (!allowed)
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		String role = role(event.getEntity());
		if (role == null)
			return;
		String key = level.m_46472_().m_135782_() + "|" + role;
		synchronized (CLAIMS) {
			Map<String, UUID> serverClaims = CLAIMS.get(level.m_7654_());
			if (serverClaims != null)
				serverClaims.remove(key, event.getEntity().m_20148_());
		}
	}

	/**
	 * Returns null when the server has no claims, the key is unclaimed, or the level lookup by
	 * UUID finds nothing.
	 */
	static Entity loadedOwner(ServerLevel level, String role) {
		synchronized (CLAIMS) {
			Map<String, UUID> claims = CLAIMS.get(level.m_7654_());
			UUID owner = claims == null ? null : claims.get(level.m_46472_().m_135782_() + "|" + role);
			return owner == null ? null : level.m_8791_(owner);
		}
	}

	/**
	 * Checks run in order and the first match wins: either the entity's class or a string in its
	 * m_19880_() set. Null means the entity has no role and both handlers ignore it.
	 */
	static String role(Entity entity) {
		if (entity instanceof TournamentAnnouncerEntity || entity.m_19880_().contains("noeabosses.tournament_announcer"))
			return "announcer";
		if (entity instanceof FusionExpertBulmaEntity
				|| entity.m_19880_().contains("NoeaCapsuleCorpFusionExpert"))
			return "fusion_expert_bulma";
		if (entity instanceof GrandPriestEntity
				|| entity.m_19880_().contains("noeabosses.top_grand_priest"))
			return "grand_priest";
		if (entity.m_19880_().contains("noeabosses.top_zeno")) {
			// The boundary is the midpoint of the two m_123341_ values plus 0.5. With left 10 and
			// right 20 it is 15.5, so x = 15.4 gives zeno_left and 15.5 gives zeno_right.
			double boundary = (TournamentOfPowerArenaBuilder.ZENO_LEFT.m_123341_()
					+ TournamentOfPowerArenaBuilder.ZENO_RIGHT.m_123341_()) * 0.5D + 0.5D;
			return entity.m_20185_() < boundary ? "zeno_left" : "zeno_right";
		}
		if (!entity.m_19880_().contains("noeabosses.divine_visitor"))
			return null;
		ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		// The role includes the registry key text, so each visitor type gets its own claim. Any
		// visitors whose type has no key all share "divine_visitor_unknown".
		return type == null ? "divine_visitor_unknown" : "divine_visitor_" + type;
	}

	static boolean claim(Map<String, UUID> claims, String key, UUID candidate) {
		// putIfAbsent returns the prior owner. The claim succeeds when there was none (the
		// candidate is now stored) or when the owner is the candidate itself, and fails for any
		// other UUID.
		UUID owner = claims.putIfAbsent(key, candidate);
		return owner == null || owner.equals(candidate);
	}
}
