/*
 * Runs client-side fusion cinematics that the server describes in FusionSceneS2CPacket messages.
 * accept() opens, advances or ends a Scene keyed by transaction id, and tick() expires scenes that
 * outlive their deadline or whose dimension no longer matches. While a scene is held,
 * renderActors() draws both actors at timeline-driven positions, suppressOrdinaryRender() hides
 * their normal render, camera() pulls the view onto the stage, and overlay() draws letterbox,
 * black fade and a gold/white veil. Finished ids go into TERMINAL so late START packets cannot
 * reopen them, and a COMPLETE scene leaves a short reveal fade for the local participant.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionMethod;
import com.dramenix.noeabosses.FusionSceneActorSnapshot;
import com.dramenix.noeabosses.FusionSceneS2CPacket;
import com.dramenix.noeabosses.FusionSceneTimeline;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;
import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.dramenix.noeabosses.mixin.client.CameraAccessor;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class FusionSceneClient {
	/**
	 * Upper bound on scenes held at once; a START arriving when this many are held is dropped, not
	 * queued.
	 */
	private static final int MAX_SCENES = 8;
	/**
	 * Cap on remembered finished ids; terminal() evicts the oldest insertion once the map grows
	 * past 64.
	 */
	private static final int MAX_TERMINAL_TOKENS = 64;
	private static final Map<UUID, Scene> SCENES = new LinkedHashMap<>();
	/**
	 * Transaction ids of finished or expired scenes mapped to the world tick they ended; tick()
	 * forgets them after 1200 ticks.
	 */
	private static final LinkedHashMap<UUID, Long> TERMINAL = new LinkedHashMap<>();
	/**
	 * Keyed by the local player's UUID, holding the tick a completed scene ended; overlay() fades
	 * it over 18 ticks and tick() prunes it once more than 20 ticks have passed.
	 */
	private static final Map<UUID, Reveal> REVEALS = new LinkedHashMap<>();
	private static final long REVEAL_FADE_TICKS = 18L;
	/**
	 * True only inside renderActor's try block, so suppressOrdinaryRender lets the staged draw of
	 * a hidden player through.
	 */
	private static boolean stagingRender;

	private record StagedFrame(UUID player, StatsData stats, V090Data state) {
	}

	/**
	 * Per-thread frame read by stagedStats and stagedState; renderActor restores the previous
	 * value afterwards, so a nested staged render does not lose the outer frame.
	 */
	private static final ThreadLocal<StagedFrame> STAGED = new ThreadLocal<>();

	/**
	 * Returns a frozen stats snapshot only while FusionSceneClient is rendering
	 * the exact player being staged. This leaves GUI, network and gameplay
	 * consumers on the live capability path outside that render submission.
	 */
	public static StatsData stagedStats(Entity entity) {
		StagedFrame frame = STAGED.get();
		return frame != null && entity != null && entity.m_20148_().equals(frame.player())
				? frame.stats()
				: null;
	}

	/**
	 * Returns the staged appearance state only while the given player is being
	 * staged. A missing frame means an ordinary entity path that must retain the
	 * live capability lookup.
	 */
	public static V090Data stagedState(UUID player) {
		StagedFrame frame = STAGED.get();
		return frame != null && player != null && player.equals(frame.player())
				? frame.state()
				: null;
	}

	private FusionSceneClient() {
	}

	/**
	 * Packets must be well formed, for the current dimension and within a 20-tick tolerance of
	 * their window; START creates a scene, later phases must match an existing one.
	 */
	public static void accept(FusionSceneS2CPacket packet) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (packet == null || !packet.structurallyValid() || minecraft.f_91073_ == null) {
			return;
		}
		if (!minecraft.f_91073_.m_46472_().m_135782_().toString().equals(packet.dimension())) {
			return;
		}
		long now = minecraft.f_91073_.m_46467_();
		// Example: with expiresAt 1000, a packet is still accepted at tick 1020 but dropped at
		// 1021; a startedAt more than 20 ticks in the future is also rejected.
		if (now > packet.expiresAt() + 20L || packet.startedAt() > now + 20L) {
			return;
		}
		Scene existing = SCENES.get(packet.transactionId());
		if (packet.phase() == FusionSceneS2CPacket.Phase.START) {
			// A START is refused for an id already finished, an id already running, a full table,
			// or cinematics switched off.
			if (TERMINAL.containsKey(packet.transactionId())
					|| existing != null
					|| SCENES.size() >= MAX_SCENES
					|| !Boolean.TRUE.equals(NoeaClientConfig.FUSION_CINEMATICS.get())) {
				return;
			}
			Scene scene = new Scene(packet, packet.phase(), now);
			SCENES.put(packet.transactionId(), scene);
			play(scene, true);
			return;
		}
		// Non-START phases only act on a held scene whose timing and participants are identical to
		// the original START.
		if (existing == null || !existing.matches(packet)) {
			return;
		}
		// A repeated phase is ignored, so duplicate packets cannot restart or double-finish a
		// scene.
		if (packet.phase() == existing.phase) {
			return;
		}
		// COMMITTED is only accepted directly after START; any other transition that is not
		// CANCELLED or COMPLETE is ignored.
		if (packet.phase() == FusionSceneS2CPacket.Phase.COMMITTED
				&& existing.phase == FusionSceneS2CPacket.Phase.START) {
			existing.phase = packet.phase();
		} else if (packet.phase() == FusionSceneS2CPacket.Phase.CANCELLED
				|| packet.phase() == FusionSceneS2CPacket.Phase.COMPLETE) {
			// Only COMPLETE asks finish() for a reveal; CANCELLED ends the scene without the veil.
			finish(packet.transactionId(), existing, now,
					packet.phase() == FusionSceneS2CPacket.Phase.COMPLETE);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Work runs once per client tick, at the END phase.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		// Losing the world or player, or disabling cinematics, discards every scene, terminal
		// token and reveal.
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
				|| !Boolean.TRUE.equals(NoeaClientConfig.FUSION_CINEMATICS.get())) {
			clear();
			return;
		}
		long now = minecraft.f_91073_.m_46467_();
		var iterator = SCENES.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			Scene scene = entry.getValue();
			// An expired scene or a dimension change stops the animations and frees the virtual
			// actors, and the id becomes terminal so a late START is still refused.
			if (now > scene.packet.expiresAt()
					|| !minecraft.f_91073_.m_46472_().m_135782_().toString()
							.equals(scene.packet.dimension())) {
				stop(scene);
				scene.dispose();
				terminal(entry.getKey(), now);
				iterator.remove();
			}
		}
		REVEALS.entrySet().removeIf(entry -> now - entry.getValue().startedAt() > 20L);
		TERMINAL.entrySet().removeIf(entry -> now - entry.getValue() > 20L * 60L);
	}

	/**
	 * Returns false while a staged draw is in progress, so only the ordinary entity render of
	 * participants is hidden, never the staged one.
	 */
	public static boolean suppressOrdinaryRender(Entity entity) {
		if (stagingRender || entity == null) {
			return false;
		}
		if (entity instanceof AbstractClientPlayer player) {
			Scene scene = sceneFor(player.m_20148_());
			return scene != null && scene.presenting();
		}
		// Hide the fusion expert while the local player takes part in a Fusion scene.
		Minecraft minecraft = Minecraft.m_91087_();
		// The expert is hidden whenever any held scene includes the local player, whatever its
		// phase.
		return entity instanceof FusionExpertBulmaEntity
				&& minecraft.f_91074_ != null
				&& sceneFor(minecraft.f_91074_.m_20148_()) != null;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void renderActors(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
			return;
		}
		long now = minecraft.f_91073_.m_46467_();
		for (Scene scene : SCENES.values()) {
			if (!scene.presenting()) {
				continue;
			}
			var sample = FusionSceneTimeline.sample(scene.packet.method(), scene.elapsed(event.getPartialTick()));
			renderActor(event, scene, scene.packet.left(), sample.left());
			renderActor(event, scene, scene.packet.right(), sample.right());
		}
	}

	/**
	 * Resolves the entity, tags virtual actors, freezes player stats once, installs the staged
	 * frame, renders at the stage transform, then undoes the pose, flag and frame even if
	 * rendering throws.
	 */
	private static void renderActor(RenderLevelStageEvent event,
			Scene scene,
			FusionSceneActorSnapshot actor,
			FusionSceneTimeline.Actor frame) {
		LivingEntity renderActor = scene.resolve(actor);
		if (renderActor == null) {
			return;
		}
		// Timeline offsets are local to the stage and converted to world space, then made
		// camera-relative for the dispatcher.
		Vec3 world = scene.world(frame.lateral(), frame.height(), frame.depth());
		Vec3 camera = event.getCamera().m_90583_();
		var buffers = Minecraft.m_91087_().m_91269_().m_110104_();
		PoseStack poses = event.getPoseStack();
		// Lighting is sampled at the staged world position, not at where the entity actually
		// stands.
		int light = LevelRenderer.m_109541_(renderActor.m_9236_(), BlockPos.m_274446_(world));
		CompoundTag stagedData = renderActor.getPersistentData();
		if (actor.virtual()) {
			// Tag the virtual actor with the current staging data for its renderer.
			double elapsed = scene.elapsed(event.getPartialTick());
			stagedData.m_128379_("NoeaFusionStagedActor", true);
			stagedData.m_128359_("NoeaFusionStagedMethod", scene.packet.method().id());
			stagedData.m_128379_("NoeaFusionStagedLeft",
					actor.uuid().equals(scene.packet.left().uuid()));
			stagedData.m_128350_("NoeaFusionStagedProgress",
					(float) FusionSceneTimeline.sample(scene.packet.method(), elapsed).progress());
			stagedData.m_128347_("NoeaFusionStagedClipTick",
					FusionSceneTimeline.authoredAnimationTick(scene.packet.method(), elapsed));
			// Only virtual actors begin a saga attachment capture; dispose() discards it by the
			// same UUID.
			StagedSagaAttachmentCapture.begin(renderActor.m_20148_());
		}
		// The first render of a real player freezes their stats and appearance, so later changes
		// to the live capability do not show mid-scene.
		scene.cachePlayer(actor, renderActor);
		StagedFrame previous = STAGED.get();
		STAGED.set(new StagedFrame(actor.uuid(),
				scene.playerStats.get(actor.uuid()), scene.playerStates.get(actor.uuid())));
		stagingRender = true;
		poses.m_85836_();
		try {
			boolean rightActor = actor.uuid().equals(scene.packet.right().uuid());
			float authoredYaw = FusionSceneTimeline.presentationYaw(
					scene.packet.method(), frame.yaw(), actor.virtual(), rightActor);
			// The authored yaw is relative to the stage; adding stageYaw turns it into a world
			// yaw.
			float yaw = scene.packet.stageYaw() + authoredYaw;
			if (actor.virtual()) {
				// Only virtual actors have their stored rotations overwritten; real players keep
				// their own values and only the yaw argument is passed in.
				synchronizeVirtualRotation(renderActor, yaw);
			}
			Minecraft.m_91087_().m_91290_().m_114384_(renderActor,
					world.f_82479_ - camera.f_82479_, world.f_82480_ - camera.f_82480_,
					world.f_82481_ - camera.f_82481_, yaw,
					event.getPartialTick(), poses, buffers, light);
			if (renderActor instanceof DBSagasEntity saga) {
				StagedSagaAccessoryRenderer.render(saga, buffers, light);
			}
		} finally {
			poses.m_85849_();
			stagingRender = false;
			if (previous == null) {
				STAGED.remove();
			} else {
				STAGED.set(previous);
			}
		}
	}

	/**
	 * Aligns the current and previous body, head and look rotations with the
	 * staged yaw so every render layer faces the same way.
	 */
	private static void synchronizeVirtualRotation(LivingEntity actor, float yaw) {
		actor.m_146922_(yaw);
		actor.f_19859_ = yaw;
		actor.m_5616_(yaw);
		actor.f_20886_ = yaw;
		actor.f_20883_ = yaw;
		actor.f_20884_ = yaw;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
			return;
		}
		Scene scene = sceneFor(minecraft.f_91074_.m_20148_());
		if (scene == null) {
			return;
		}
		double strength = NoeaClientConfig.FUSION_CAMERA_STRENGTH.get();
		// A strength of zero or less leaves the vanilla camera untouched.
		if (strength <= 0.0) {
			return;
		}
		double elapsed = scene.elapsed(event.getPartialTick());
		var sample = FusionSceneTimeline.sample(scene.packet.method(), elapsed);
		Vec3 desired = scene.world(0.0, sample.cameraHeight(), sample.cameraDistance());
		Vec3 target = scene.world(0.0,
				scene.packet.method() == FusionMethod.POTARA ? 1.55D : 1.18D, 0.0);
		Camera camera = event.getCamera();
		// Position is interpolated by strength: 1.0 places the camera exactly at the desired
		// point, 0.5 halfway from the vanilla position.
		Vec3 position = camera.m_90583_().m_165921_(desired, strength);
		((CameraAccessor) camera).noeabosses$setPosition(position);
		Vec3 delta = target.m_82546_(position);
		double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
		// Yaw follows the atan2(-dx, dz) convention: a target straight along +Z gives 0 degrees,
		// one along -X gives 90.
		float desiredYaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
		// Horizontal distance is floored at 0.001 so a target directly above or below still yields
		// a finite pitch.
		float desiredPitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, Math.max(0.001, horizontal)));
		event.setYaw(Mth.m_14189_((float) strength, event.getYaw(), desiredYaw));
		event.setPitch(Mth.m_14179_((float) strength, event.getPitch(), desiredPitch));
		// Roll is eased toward level by the same strength.
		event.setRoll(Mth.m_14179_((float) strength, event.getRoll(), 0.0f));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void overlay(RenderGuiOverlayEvent.Post event) {
		if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
			return;
		}
		Scene scene = sceneFor(minecraft.f_91074_.m_20148_());
		GuiGraphics graphics = event.getGuiGraphics();
		int width = graphics.m_280182_();
		int height = graphics.m_280206_();
		if (scene != null) {
			double elapsed = scene.elapsed(event.getPartialTick());
			var sample = FusionSceneTimeline.sample(scene.packet.method(), elapsed);
			if (Boolean.TRUE.equals(NoeaClientConfig.FUSION_LETTERBOX.get())) {
				// Bars reach 9.5% of screen height at full letterbox; for a 480-pixel screen that
				// is round(45.6) = 46 pixels top and bottom.
				int bar = (int) Math.round(height * 0.095 * sample.letterbox());
				if (bar > 0) {
					graphics.m_280509_(0, 0, width, bar, 0xF0000000);
					graphics.m_280509_(0, height - bar, width, height, 0xF0000000);
				}
			}
			double intensity = NoeaClientConfig.FUSION_FADE_INTENSITY.get();
			// Black fade alpha is timeline opacity times configured intensity, capped at 255;
			// opacity 0.5 at intensity 1.0 gives 128.
			int alpha = (int) Math.round(255.0 * sample.blackOpacity() * intensity);
			if (alpha > 0) {
				graphics.m_280509_(0, 0, width, height, Math.min(255, alpha) << 24);
			}
			renderRevealVeil(graphics, sample.revealOpacity() * intensity);
			return;
		}
		Reveal reveal = REVEALS.get(minecraft.f_91074_.m_20148_());
		if (reveal == null) {
			return;
		}
		// Example: 9 ticks after the reveal began, progress is 0.5, smooth gives 0.5 and the veil
		// sits at half opacity; at 18 ticks it reaches zero.
		double progress = (minecraft.f_91073_.m_46467_() + event.getPartialTick()
				- reveal.startedAt()) / (double) REVEAL_FADE_TICKS;
		double opacity = 1.0 - smooth(progress);
		renderRevealVeil(graphics, opacity * NoeaClientConfig.FUSION_FADE_INTENSITY.get());
	}

	/**
	 * Opacity is clamped to 0..1 and nothing is drawn at zero. At 0.5 the gold layer gets alpha
	 * 128 and the white layer 64.
	 */
	private static void renderRevealVeil(GuiGraphics graphics, double opacity) {
		double clamped = Math.max(0.0, Math.min(1.0, opacity));
		if (clamped <= 0.0) {
			return;
		}
		int width = graphics.m_280182_();
		int height = graphics.m_280206_();
		// A gold layer follows the opacity linearly; the white layer on top
		// uses the squared opacity, so it fades out faster than the gold.
		int goldAlpha = Math.min(255, (int) Math.round(255.0 * clamped));
		int whiteAlpha = Math.min(255, (int) Math.round(255.0 * clamped * clamped));
		graphics.m_280509_(0, 0, width, height, (goldAlpha << 24) | 0xFFE7A0);
		graphics.m_280509_(0, 0, width, height, (whiteAlpha << 24) | 0xFFFFFF);
	}

	/**
	 * Smoothstep, 3x² − 2x³, on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat
	 * ends.
	 */
	private static double smooth(double value) {
		double clamped = Math.max(0.0, Math.min(1.0, value));
		return clamped * clamped * (3.0 - 2.0 * clamped);
	}

	/**
	 * True while any held scene lists this player as either actor.
	 */
	public static boolean ownsCamera(UUID playerId) {
		return playerId != null && sceneFor(playerId) != null;
	}

	/**
	 * Looks the player up by network entity id and accepts it only if the snapshot's owns check
	 * passes for that entity's UUID and id.
	 */
	private static AbstractClientPlayer resolvePlayer(FusionSceneActorSnapshot actor) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return null;
		}
		Entity entity = minecraft.f_91073_.m_6815_(actor.entityId());
		if (entity instanceof AbstractClientPlayer player && actor.owns(player.m_20148_(), player.m_19879_())) {
			return player;
		}
		return null;
	}

	/**
	 * Returns the first held scene, in insertion order, that lists the player.
	 */
	private static Scene sceneFor(UUID playerId) {
		if (playerId == null) {
			return null;
		}
		for (Scene scene : SCENES.values()) {
			if (scene.owns(playerId)) {
				return scene;
			}
		}
		return null;
	}

	/**
	 * The start flag gates the call; only scene creation passes true, so each scene starts its ki
	 * animations once.
	 */
	private static void play(Scene scene, boolean start) {
		if (!start) {
			return;
		}
		boolean potara = scene.packet.method() == FusionMethod.POTARA;
		play(scene.packet.left(), potara ? "base.fusion_pothala_left" : "base.fusion_dance_left");
		play(scene.packet.right(), potara ? "base.fusion_pothala_right" : "base.fusion_dance_right");
	}

	private static void play(FusionSceneActorSnapshot actor, String animation) {
		AbstractClientPlayer player = resolvePlayer(actor);
		if (player instanceof IPlayerAnimatable animated) {
			animated.dragonminez$playKiAnimation(animation, false);
		}
	}

	private static void stop(Scene scene) {
		stop(scene.packet.left());
		stop(scene.packet.right());
	}

	private static void stop(FusionSceneActorSnapshot actor) {
		AbstractClientPlayer player = resolvePlayer(actor);
		if (player instanceof IPlayerAnimatable animated) {
			animated.dragonminez$stopKiAnimation();
		}
	}

	/**
	 * The reveal is recorded only for a COMPLETE scene that includes the local player; the scene
	 * is then stopped, freed, removed and marked terminal.
	 */
	private static void finish(UUID id, Scene scene, long now, boolean reveal) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (reveal && minecraft.f_91074_ != null
				&& scene.owns(minecraft.f_91074_.m_20148_())) {
			REVEALS.put(minecraft.f_91074_.m_20148_(), new Reveal(now));
		}
		stop(scene);
		scene.dispose();
		SCENES.remove(id);
		terminal(id, now);
	}

	/**
	 * Re-putting an existing id keeps its original insertion position, so eviction always takes
	 * the earliest-inserted id first.
	 */
	private static void terminal(UUID id, long now) {
		TERMINAL.put(id, now);
		while (TERMINAL.size() > MAX_TERMINAL_TOKENS) {
			TERMINAL.remove(TERMINAL.keySet().iterator().next());
		}
	}

	/**
	 * Stops and frees every scene before clearing all three tables, and resets the staging flag in
	 * case a render was interrupted.
	 */
	private static void clear() {
		for (Scene scene : SCENES.values()) {
			stop(scene);
			scene.dispose();
		}
		SCENES.clear();
		TERMINAL.clear();
		REVEALS.clear();
		stagingRender = false;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * One running cinematic: the original START packet, its current phase, the client tick it
	 * began, a stage basis from stageYaw, and per-actor frozen data and virtual entities.
	 */
	private static final class Scene {
		private final FusionSceneS2CPacket packet;
		private FusionSceneS2CPacket.Phase phase;
		private final long clientStartedAt;
		private final double rightX;
		private final double rightZ;
		private final double forwardX;
		private final double forwardZ;
		private final Map<UUID, StatsData> playerStats = new LinkedHashMap<>();
		private final Map<UUID, V090Data> playerStates = new LinkedHashMap<>();
		private final Map<UUID, LivingEntity> virtualActors = new LinkedHashMap<>();

		private Scene(FusionSceneS2CPacket packet, FusionSceneS2CPacket.Phase phase, long clientStartedAt) {
			this.packet = packet;
			this.phase = phase;
			this.clientStartedAt = clientStartedAt;
			// Basis vectors from stageYaw: at 0° right is (1, 0) and forward is (0, 1) in X/Z; at
			// 90° right becomes (0, 1) and forward (−1, 0).
			double yaw = Math.toRadians(packet.stageYaw());
			this.rightX = Math.cos(yaw);
			this.rightZ = Math.sin(yaw);
			this.forwardX = -Math.sin(yaw);
			this.forwardZ = Math.cos(yaw);
			cacheVirtual(packet.left());
			cacheVirtual(packet.right());
		}

		private boolean owns(UUID uuid) {
			return packet.left().uuid().equals(uuid) || packet.right().uuid().equals(uuid);
		}

		private boolean presenting() {
			return phase == FusionSceneS2CPacket.Phase.START || phase == FusionSceneS2CPacket.Phase.COMMITTED;
		}

		/**
		 * Example: with origin (10, 64, 10) and stageYaw 0, world(2, 1, 3) gives (12, 65, 13).
		 */
		private Vec3 world(double lateral, double height, double depth) {
			return new Vec3(packet.originX() + rightX * lateral + forwardX * depth,
					packet.originY() + height,
					packet.originZ() + rightZ * lateral + forwardZ * depth);
		}

		/**
		 * Elapsed ticks come from the local world clock, not the packet's startedAt, and are
		 * clamped to zero if the clock went backwards.
		 */
		private double elapsed(double partialTick) {
			Minecraft minecraft = Minecraft.m_91087_();
			return minecraft.f_91073_ == null
					? 0.0
					: Math.max(0.0, minecraft.f_91073_.m_46467_() + partialTick - clientStartedAt);
		}

		/**
		 * Compares every identifying and timing field except phase; the transaction id is already
		 * the map key.
		 */
		private boolean matches(FusionSceneS2CPacket other) {
			return packet.requestKey() == other.requestKey()
					&& packet.method() == other.method()
					&& packet.dimension().equals(other.dimension())
					&& packet.left().uuid().equals(other.left().uuid())
					&& packet.right().uuid().equals(other.right().uuid())
					&& packet.startedAt() == other.startedAt()
					&& packet.commitAt() == other.commitAt()
					&& packet.endsAt() == other.endsAt()
					&& packet.expiresAt() == other.expiresAt();
		}

		private LivingEntity resolve(FusionSceneActorSnapshot actor) {
			return actor.virtual()
					? virtualActors.get(actor.uuid())
					: FusionSceneClient.resolvePlayer(actor);
		}

		private void cachePlayer(FusionSceneActorSnapshot actor, LivingEntity entity) {
			// Skips virtual actors, non-players, players already cached and players with no stats
			// capability, so a player is only frozen once per scene.
			if (actor.virtual() || !(entity instanceof AbstractClientPlayer player)
					|| playerStats.containsKey(actor.uuid())) {
				return;
			}
			StatsData live = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
			if (live == null) {
				return;
			}
			StatsData frozen = new StatsData(player);
			frozen.copyFrom(live);
			CompoundTag appearance = actor.appearance();
			// Restore the staged character block when present; otherwise the
			// copied live data is kept.
			CompoundTag character = appearance.m_128469_("NoeaStagedCharacter");
			// An empty character tag means no staged block, and the copied live character is kept.
			if (!character.m_128456_()) {
				frozen.getCharacter().load(character);
			}
			// Staged stats never show the fused state.
			frozen.getStatus().setFused(false);
			frozen.getStatus().setFusionLeader(false);
			playerStats.put(actor.uuid(), frozen);
			playerStates.put(actor.uuid(), V090Data.fromTag(
					appearance.m_128469_("NoeaStagedAppearance")));
		}

		private void cacheVirtual(FusionSceneActorSnapshot actor) {
			// Only virtual snapshots create entities, and at most two per scene.
			if (!actor.virtual() || virtualActors.size() >= 2) {
				return;
			}
			Minecraft minecraft = Minecraft.m_91087_();
			if (minecraft.f_91073_ == null) {
				return;
			}
			CompoundTag appearance = actor.appearance();
			ResourceLocation key = ResourceLocation.m_135820_(
					appearance.m_128461_("NoeaFusionVirtualEntityType"));
			// The type key may be null, giving no entity.
			EntityType<?> type = key == null
					? null
					: ForgeRegistries.ENTITY_TYPES.getValue(key);
			Entity created = type == null ? null : type.m_20615_(minecraft.f_91073_);
			if (created instanceof LivingEntity living) {
				// Give the stand-in the actor's identity and name, and freeze its AI.
				living.m_20084_(actor.uuid());
				living.m_6593_(Component.m_237113_(actor.name()));
				if (living instanceof Mob mob) {
					mob.m_21557_(true);
				}
				if (living instanceof SparringMasterEntity special) {
					special.setStyle(appearance.m_128461_("NoeaFusionVirtualStyle"));
				}
				CompoundTag data = living.getPersistentData();
				data.m_128379_("NoeaFusionStagedArmBand",
						appearance.m_128471_("NoeaFusionVirtualArmBand"));
				virtualActors.put(actor.uuid(), living);
			} else if (created != null) {
				created.m_146870_();
			}
		}

		/**
		 * Discards saga captures and virtual entities and empties the frozen data; after this
		 * resolve() no longer finds virtual actors.
		 */
		private void dispose() {
			for (LivingEntity actor : virtualActors.values()) {
				StagedSagaAttachmentCapture.discard(actor.m_20148_());
				actor.m_146870_();
			}
			virtualActors.clear();
			playerStats.clear();
			playerStates.clear();
		}
	}

	/**
	 * Tick at which a completed scene's reveal fade began.
	 */
	private record Reveal(long startedAt) {
	}
}
