/*
 * Keeps the client's copy of each player's V090Data, keyed by UUID, and reacts when the server
 * sends a new one. accept stores a copy and compares it with the previous entry. From the
 * differences it may call m_6210_ on the player, refresh the display name, open or close
 * FusionDanceScreen for the local player, and start or stop a ki animation. Readers look first at
 * FusionSceneClient's staged state, then at FormForgePreview's state, and only then at the cache.
 * Everything is reset on login and logout, so no state from an earlier connection survives.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.EvilEyeScale;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.client.animation.IPlayerAnimatable;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class V090ClientState {
	/**
	 * Holds the last state per player, as stored by accept or by the setLocal methods; a
	 * ConcurrentHashMap, so lookups and iteration need no outside locking.
	 */
	private static final Map<UUID, V090Data> STATES = new ConcurrentHashMap<>();
	/**
	 * UUIDs for which accept ran with owner true at least once since the last clear; entries are
	 * only removed all at once by clear.
	 */
	private static final Set<UUID> OWNER_SYNCED = ConcurrentHashMap.newKeySet();
	/**
	 * Source for nextSequence, set back to 0 by clear.
	 */
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	/**
	 * Ignores a null target or null data, and stores incoming.copy() rather than the caller's
	 * object.
	 */
	public static void accept(UUID target, boolean owner, V090Data incoming) {
		if (target == null || incoming == null)
			return;
		if (owner)
			OWNER_SYNCED.add(target);
		// previous must be read before the put, or every comparison below would compare the
		// incoming state with itself.
		V090Data previous = STATES.get(target);
		STATES.put(target, incoming.copy());
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != null) {
			Player subject = mc.f_91073_.m_46003_(target);
			// A player with no earlier state counts as size 1.0, but previous == null triggers the
			// call anyway. The 0.0001 tolerance ignores float noise: 1.0 to 1.00005 alone calls
			// nothing.
			float sizeBefore = previous == null ? 1.0F : scale(previous);
			float sizeAfter = scale(incoming);
			if (subject != null && (Math.abs(sizeBefore - sizeAfter) > 0.0001F
					|| previous == null
					|| !previous.customFormAppearance.equals(incoming.customFormAppearance)
					|| !previous.customForm2Appearance.equals(incoming.customForm2Appearance))) {
				subject.m_6210_();
			}
			// With no earlier state, the name is refreshed only if fusionRecovery is true.
			// Otherwise it is refreshed when that flag flips or fusionDisplayName changes. The
			// ternary binds last, so the || belongs to its second branch.
			boolean nameBefore = previous != null && previous.fusionRecovery;
			boolean nameAfter = incoming.fusionRecovery;
			if (subject != null && (previous == null ? nameAfter : nameBefore != nameAfter
					|| !previous.fusionDisplayName.equals(incoming.fusionDisplayName))) {
				subject.refreshDisplayName();
			}
		}
		LocalPlayer local = mc.f_91074_;
		// Only owner packets about the local player drive the dance screen. A non-empty sequence
		// opens it unless it is already showing, and an empty one closes it only when it is the
		// current screen, so other screens are left alone.
		if (local != null && local.m_20148_().equals(target)) {
			if (owner && !incoming.fusionDanceSequence.isEmpty()
					&& !(mc.f_91080_ instanceof FusionDanceScreen)) {
				mc.m_91152_(new FusionDanceScreen());
			} else if (owner && incoming.fusionDanceSequence.isEmpty()
					&& mc.f_91080_ instanceof FusionDanceScreen) {
				mc.m_91152_(null);
			}
		}
		if (mc.f_91073_ != null) {
			Player subject = mc.f_91073_.m_46003_(target);
			// Skipped while FusionSceneClient owns the camera for this player.
			if (subject instanceof IPlayerAnimatable animatable
					&& !FusionSceneClient.ownsCamera(target)) {
				// If previous is null, was is empty, so a non-empty type makes the equals test
				// true and previous.fusionCutsceneEnd is never read. A changed end with the same
				// type restarts the animation. "potara" picks the pothala animation and any other
				// type picks the dance one.
				String was = previous == null ? "" : previous.fusionCutsceneType;
				if (!incoming.fusionCutsceneType.isEmpty()
						&& (!incoming.fusionCutsceneType.equals(was)
								|| previous.fusionCutsceneEnd != incoming.fusionCutsceneEnd)) {
					String animation = "potara".equals(incoming.fusionCutsceneType)
							? "base.fusion_pothala_left"
							: "base.fusion_dance_left";
					animatable.dragonminez$playKiAnimation(animation, false);
				} else if (incoming.fusionCutsceneType.isEmpty() && !was.isEmpty()) {
					animatable.dragonminez$stopKiAnimation();
				}
			}
		}
	}

	/**
	 * Returns null when no state is known or form exceeds customFormTier; for example, tier 2 with
	 * form 3 gives null.
	 */
	public static CustomFormDesign formDesign(UUID player, int form) {
		V090Data staged = FusionSceneClient.stagedState(player);
		if (staged == null) staged = FormForgePreview.state(player);
		if (staged == null) staged = STATES.get(player);
		if (staged == null || form > staged.customFormTier)
			return null;
		return CustomFormDesign.from(staged, form);
	}

	/** Shared fallback for render paths when no state is known; never mutated. */
	private static final V090Data EMPTY_RENDER_STATE = new V090Data();

	/**
	 * Returns the stored or shared object itself, not a copy, so render code that changed it would
	 * change the cache or the shared fallback.
	 */
	public static V090Data renderView(UUID player) {
		V090Data staged = FusionSceneClient.stagedState(player);
		if (staged != null) return staged;
		V090Data preview = FormForgePreview.state(player);
		if (preview != null) return preview;
		return player == null ? EMPTY_RENDER_STATE : STATES.getOrDefault(player, EMPTY_RENDER_STATE);
	}

	/**
	 * Always returns a fresh copy, or a new V090Data if nothing is known, so callers may modify
	 * the result freely.
	 */
	public static V090Data get(UUID player) {
		V090Data staged = FusionSceneClient.stagedState(player);
		if (staged != null) return staged.copy();
		V090Data preview = FormForgePreview.state(player);
		if (preview != null) return preview.copy();
		V090Data data = player == null ? null : STATES.get(player);
		return data == null ? new V090Data() : data.copy();
	}

	public static V090Data local() {
		Minecraft minecraft = Minecraft.m_91087_();
		return minecraft.f_91074_ == null ? new V090Data() : get(minecraft.f_91074_.m_20148_());
	}

	/**
	 * Reads STATES directly, skipping staged and preview states, unlike get; the two experimental
	 * flags below do the same.
	 */
	public static boolean guideDisplayEnabled() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		V090Data state = player == null ? null : STATES.get(player.m_20148_());
		return state != null && state.guideDisplayEnabled;
	}

	public static boolean experimentalCombat() {
		var p = Minecraft.m_91087_().f_91074_;
		return p != null && STATES.getOrDefault(p.m_20148_(), EMPTY_RENDER_STATE).experimentalCombat;
	}

	public static boolean experimentalGrabs() {
		var p = Minecraft.m_91087_().f_91074_;
		return p != null && STATES.getOrDefault(p.m_20148_(), EMPTY_RENDER_STATE).experimentalGrabs;
	}

	public static boolean hasOwnerState(UUID player) {
		return player != null && OWNER_SYNCED.contains(player);
	}

	private static float scale(V090Data data) {
		return EvilEyeScale.physicalScale(data.demonEvilEye, data.demonEvilEyeForm, data.fusionScale);
	}

	/** Toggle the eye overlay for the LOCAL player, mirrored into the local
	 * view immediately. */
	public static void setLocalEyeOverlay(boolean enabled) {
		// Starts from the synced state, not get's staged or preview copy, so neither is written
		// into STATES.
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) return;
		V090Data data = STATES.getOrDefault(minecraft.f_91074_.m_20148_(), new V090Data()).copy();
		data.eyeOverlayEnabled = enabled;
		STATES.put(minecraft.f_91074_.m_20148_(), data);
	}

	/** Set the eye overlay nudge for the LOCAL player (clamped ±8), mirrored
	 * into the local view immediately. */
	public static void setLocalEyeOverlayOffset(int pixelOffset) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) return;
		V090Data data = STATES.getOrDefault(minecraft.f_91074_.m_20148_(), new V090Data()).copy();
		// Clamps to -8..8: 12 becomes 8 and -20 becomes -8.
		data.eyeOverlayPixelOffset = Math.max(-8, Math.min(8, pixelOffset));
		STATES.put(minecraft.f_91074_.m_20148_(), data);
	}

	/** The replicated fusion cutscene currently playing for this master, if any. */
	public static V090Data cutsceneForMaster(UUID master) {
		if (master == null) return null;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) return null;
		// A cutscene matches when start <= time < end and end > start; with start 100 and end 160,
		// time 160 no longer matches. If several entries match, the first in the map's unspecified
		// iteration order wins.
		long time = minecraft.f_91073_.m_46467_();
		String id = master.toString();
		for (V090Data data : STATES.values()) {
			if (!data.fusionCutsceneType.isEmpty() && data.fusionCutsceneEnd > data.fusionCutsceneStart
					&& time >= data.fusionCutsceneStart && time < data.fusionCutsceneEnd
					&& id.equals(data.fusionCutsceneMasterUuid))
				return data.copy();
		}
		return null;
	}

	/**
	 * True when any player loaded in the current level is marked as
	 * recovery-merged into this master.
	 */
	public static boolean isMergedMaster(UUID master) {
		if (master == null) return false;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) return false;
		String id = master.toString();
		for (Map.Entry<UUID, V090Data> entry : STATES.entrySet()) {
			// Entries for players that m_46003_ cannot find are skipped, so cached states of
			// absent players never count.
			if (minecraft.f_91073_.m_46003_(entry.getKey()) == null) continue;
			V090Data data = entry.getValue();
			if (data.fusionRecovery && id.equals(data.activeFusionMasterUuid)) return true;
		}
		return false;
	}

	public static int nextSequence() {
		// Masking the sign bit keeps results non-negative after overflow: the call after
		// Integer.MAX_VALUE gets Integer.MIN_VALUE, which masks to 0.
		return SEQUENCE.getAndIncrement() & Integer.MAX_VALUE;
	}

	public static void clear() {
		STATES.clear();
		OWNER_SYNCED.clear();
		SEQUENCE.set(0);
	}

	@SubscribeEvent
	public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
		clear();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private V090ClientState() {
	}
}
