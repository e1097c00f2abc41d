/*
 * Draws a fused player as a vanilla mob model instead of the player model. The player-render
 * event, or the renderFromDmz entry, gets a per-player surrogate mob from CACHE, copies the
 * player's pose and animation onto it, and renders it on an isolated pose stack while the single
 * static RenderContext `current` is set. Hooks running inside that render read the context through
 * activeData, activePlayer and hairBasePose, and report drawn hair or accessories through the mark
 * methods. Whatever stays unmarked is drawn afterwards from the mob's bounding box. A failing mob
 * type is recorded per player in FAILED so the normal player render is used instead, and logout
 * empties both maps.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.mixin.client.WalkAnimationStateAccessor;
import com.dramenix.noeabosses.mixin.client.WitherBossAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/** Renders the Fusion form using the mob's vanilla model and native details. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class FusionMobRenderEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One surrogate per player UUID, reused only while its type id and level still match the
     * player's; otherwise surrogate replaces it.
     */
    private static final Map<UUID, CachedMob> CACHE = new HashMap<>();
    /**
     * The type id that last failed for a player; surrogate refuses that id until the player uses
     * another id or the fusion ends.
     */
    private static final Map<UUID, String> FAILED = new HashMap<>();
    /**
     * Non-null only during a surrogate render or an attachment preview. Every entry point refuses
     * to start while it is set, so only one surrogate render runs at a time.
     */
    private static RenderContext current;

    private FusionMobRenderEvents() {
    }

    /**
     * Runs at highest priority and cancels the event when the surrogate took over, so the normal
     * player model is skipped. The `current` check stops this from nesting if the mob render
     * itself fires player render events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pre(RenderPlayerEvent.Pre event) {
        if (current != null || !(event.getEntity() instanceof AbstractClientPlayer player)) return;
        if (renderSurrogate(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight())) event.setCanceled(true);
    }

    /**
     * Returns true when the caller should skip its own player rendering; false while another
     * surrogate render is active.
     */
    public static boolean renderFromDmz(AbstractClientPlayer player, float entityYaw, float partialTick,
                                        PoseStack poses, MultiBufferSource buffers, int light) {
        return current == null && renderSurrogate(player, entityYaw, partialTick, poses, buffers, light);
    }

    private static boolean renderSurrogate(AbstractClientPlayer player, float entityYaw, float partialTick,
                                           PoseStack poses, MultiBufferSource buffers, int light) {
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // Leaving Fusion recovery, or having no mob type, drops both map entries, so a later
        // fusion with the same type gets a fresh attempt even after a failure.
        if (!data.fusionRecovery || data.fusionMobEntityType.isEmpty() || player.m_9236_() == null) {
            CACHE.remove(player.m_20148_());
            FAILED.remove(player.m_20148_());
            return false;
        }
        LivingEntity mob = surrogate(player, data.fusionMobEntityType);
        // Null means the id is quarantined or does not resolve to a living entity, so the caller
        // renders the player normally.
        if (mob == null) return false;
        copyPose(player, mob);
        RenderContext context = new RenderContext(mob, data, player);
        // Snapshots the caller's top matrix before any model transform, so hairBasePose gives
        // hooks the player-space pose.
        context.basePose = new Matrix4f(poses.m_85850_().m_252922_());
        // Set before the render call because hooks inside the entity renderer look it up by entity
        // identity.
        current = context;
        PoseStack isolated = isolatedCopy(poses);
        try {
            Minecraft.m_91087_().m_91290_().m_114384_(mob, 0.0D, 0.0D, 0.0D,
                    entityYaw, partialTick, isolated, buffers, light);
            // Fallbacks only run if neither the model hooks nor postLiving already set the flags.
            if (!context.hairRendered)
                renderBoundsHair(isolated, buffers, light, player, mob, data, partialTick);
            if (!context.accessoryRendered)
                renderBoundsAccessory(isolated, buffers, light, player, mob, data);
            FusionMobNativeAuraBridge.enqueue(player, mob, partialTick, light);
            // A stack not back at its base entry counts as a render failure, so the mob type is
            // quarantined like a thrown exception.
            if (!isolated.m_85851_())
                throw new IllegalStateException("surrogate renderer returned an unbalanced PoseStack");
            FAILED.remove(player.m_20148_());
            return true;
        } catch (RuntimeException renderFailure) {
            CACHE.remove(player.m_20148_());
            FAILED.put(player.m_20148_(), data.fusionMobEntityType);
            LOGGER.warn("Quarantined Fusion mob renderer {} for player {}; the normal fused-player fallback will be used.",
                    data.fusionMobEntityType, player.m_20148_(), renderFailure);
            // Still returns true so this frame's player render is cancelled; on the next frame
            // surrogate returns null for the quarantined id and the player model is drawn.
            return true;
        } finally {
            // Cleared in finally so an exception cannot leave a stale context that would block
            // every later surrogate render.
            current = null;
        }
    }

    // Copies the caller's top pose and normal matrices into a fresh stack, so the surrogate
    // render cannot leave the caller's stack unbalanced.
    private static PoseStack isolatedCopy(PoseStack source) {
        PoseStack isolated = new PoseStack();
        isolated.m_85850_().m_252922_().set(source.m_85850_().m_252922_());
        isolated.m_85850_().m_252943_().set(source.m_85850_().m_252943_());
        return isolated;
    }

    /**
     * Matches by instance identity, so other entities of the same type rendered meanwhile get
     * null.
     */
    public static V090Data activeData(LivingEntity entity) {
        return current != null && current.entity == entity ? current.data : null;
    }

    public static AbstractClientPlayer activePlayer(LivingEntity entity) {
        return current != null && current.entity == entity ? current.player : null;
    }

    /**
     * Keyed by player rather than entity; returns null during an attachment preview because that
     * context has no basePose.
     */
    static Matrix4f hairBasePose(AbstractClientPlayer player) {
        return current != null && current.player == player ? current.basePose : null;
    }

    public static void markAccessoryRendered(LivingEntity entity) {
        if (current != null && current.entity == entity) current.accessoryRendered = true;
    }

    public static void markHairRendered(LivingEntity entity) {
        if (current != null && current.entity == entity) current.hairRendered = true;
    }

    /**
     * Lowest priority so it runs after other post-render listeners, using the event's pose stack.
     * If the fallbacks here set the flags, renderSurrogate skips its own fallbacks; if they do
     * not, for example for a fusion type other than arm_band or potara, renderSurrogate tries
     * again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void postLiving(RenderLivingEvent.Post<?, ?> event) {
        if (current == null || current.entity != event.getEntity()) return;
        if (!current.hairRendered)
            renderBoundsHair(event.getPoseStack(), event.getMultiBufferSource(),
                    event.getPackedLight(), current.player, current.entity, current.data, event.getPartialTick());
        if (!current.accessoryRendered)
            renderBoundsAccessory(event.getPoseStack(), event.getMultiBufferSource(),
                    event.getPackedLight(), current.player, current.entity, current.data);
    }

    /**
     * Sets a context without rendering, for callers that draw the entity themselves. It returns
     * false if any context is active or an argument is null. A true result must be paired with
     * endAttachmentPreview on the same entity, or every later render is refused.
     */
    static boolean beginAttachmentPreview(LivingEntity entity, V090Data data, AbstractClientPlayer player) {
        if (current != null || entity == null || data == null || player == null) return false;
        if (entity instanceof EnderDragon dragon)
            prepareDragonAnimation(entity, dragon);
        if (entity instanceof WitherBoss wither)
            prepareWitherHeads(entity, wither);
        current = new RenderContext(entity, data, player);
        return true;
    }

    static void endAttachmentPreview(LivingEntity entity) {
        // Only clears a context owned by this entity, so a mismatched end cannot end someone
        // else's render.
        if (current != null && current.entity == entity) current = null;
    }

    /**
     * Dragon bones are not at the renderer origin, so hair and Fusion accessories are
     * anchored to parts of the Ender Dragon model.
     */
    public static void renderEnderDragonFeatures(EnderDragon dragon, EnderDragonRenderer.DragonModel model,
                                                 PoseStack poses, MultiBufferSource buffers, int light,
                                                 float partialTick) {
        // Works on a local copy of the context for the rest of the method.
        RenderContext active = current;
        if (active == null || active.entity != dragon) return;
        FusionMobAttachmentProfiles.Profile profile =
                FusionMobAttachmentProfiles.forEntity(dragon);
        if (!active.hairRendered) {
            // Each attachment is wrapped in a push and pop, so the dragon model's pose is
            // unchanged for the next part.
            poses.m_85836_();
            boolean anchored = FusionMobModelAnchors.translate(poses, model,
                    profile.hair().anchor());
            boolean renderedHair = false;
            if (anchored) {
                profile.hair().transform().apply(poses);
                renderedHair = FusionMobPlayerFeatures.renderHair(poses, buffers,
                        light, active.player, active.data, partialTick,
                        FusionMobAttachmentProfiles.hairScale(dragon, profile), true);
            }
            poses.m_85849_();
            // Assigned rather than only set to true: a failed anchor leaves it false, so the
            // bounds-based hair fallback still runs later.
            active.hairRendered = renderedHair;
        }
        if (!active.accessoryRendered && "potara".equals(active.data.activeFusionType)) {
            poses.m_85836_();
            FusionMobAttachmentProfiles.PotaraPlacement potara = profile.potara();
            // The accessory is marked only when the anchor was found; otherwise the bounding-box
            // fallback places it.
            if (FusionMobModelAnchors.translate(poses, model, potara.anchor())) {
                potara.transform().apply(poses);
                FusionPotaraMesh.renderPair(poses, buffers, light,
                        FusionMobAttachmentProfiles.potaraSpread(dragon, profile),
                        0.01D, 0.0D, FusionMobAttachmentProfiles.potaraScale(dragon, profile));
                active.accessoryRendered = true;
            }
            poses.m_85849_();
        }
        if (!active.accessoryRendered && "arm_band".equals(active.data.activeFusionType)) {
            poses.m_85836_();
            FusionMobAttachmentProfiles.BandPlacement band = profile.band();
            // Pops before returning so the stack stays balanced and the band is left to the
            // fallback.
            if (!FusionMobModelAnchors.translate(poses, model, band.anchor())) {
                poses.m_85849_();
                return;
            }
            band.transform().apply(poses);
            // LIMB mode offsets the mesh above the elbow and scales it by the limb size, with X
            // negated to mirror the band; other modes center the mesh at the origin at unit scale.
            if (band.mode() == FusionMobAttachmentProfiles.BandMode.LIMB) {
                float dynamicScale =
                        FusionMobAttachmentProfiles.limbScale(dragon, profile, false);
                FusionArmBandMesh.translateAboveElbow(poses);
                poses.m_85841_(-dynamicScale, dynamicScale, dynamicScale);
            } else {
                band.applyScale(poses, 1.0F);
                FusionArmBandMesh.centerAtOrigin(poses);
            }
            VertexConsumer vertices = buffers.m_6299_(
                    RenderType.m_110458_(FusionArmBandRenderer.TEXTURE));
            FusionArmBandMesh.render(poses, vertices, light);
            poses.m_85849_();
            active.accessoryRendered = true;
        }
    }

    /**
     * Order: a quarantined matching id gives null; a different id lifts the quarantine; a cached
     * mob is reused if id and level match; otherwise a new entity is created from the registry.
     */
    private static LivingEntity surrogate(AbstractClientPlayer player, String id) {
        String failed = FAILED.get(player.m_20148_());
        if (id.equals(failed)) return null;
        if (failed != null) FAILED.remove(player.m_20148_());
        CachedMob cached = CACHE.get(player.m_20148_());
        if (cached != null && cached.id().equals(id) && cached.entity().m_9236_() == player.m_9236_())
            return cached.entity();
        try {
            // The null check covers an id that yields no location; an unregistered key yields no
            // type and so no entity.
            ResourceLocation key = ResourceLocation.m_135820_(id);
            EntityType<?> type = key == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
            Entity entity = type == null ? null : type.m_20615_(player.m_9236_());
            if (entity instanceof LivingEntity living) {
                CACHE.put(player.m_20148_(), new CachedMob(id, living));
                return living;
            } else if (entity != null) {
                // A created entity that is not living cannot be rendered as a surrogate; it goes
                // through m_146870_ and is not cached.
                entity.m_146870_();
            }
        } catch (RuntimeException ignored) {
            // Exceptions while resolving or creating quarantine the id, so the registry is not
            // retried every frame.
            FAILED.put(player.m_20148_(), id);
        }
        // Reached on every failure path, so a stale cached mob for this player is dropped.
        CACHE.remove(player.m_20148_());
        return null;
    }

    /**
     * Copies the tick count, position, rotations with their previous-tick values and several
     * per-tick animation fields one by one, so the mob's interpolated pose matches the player's.
     * Dragon and wither extras are then derived from the player.
     */
    private static void copyPose(AbstractClientPlayer player, LivingEntity mob) {
        mob.f_19797_ = player.f_19797_;
        mob.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        mob.m_146922_(player.m_146908_());
        mob.f_19859_ = player.f_19859_;
        mob.m_146926_(player.m_146909_());
        mob.f_19860_ = player.f_19860_;
        mob.m_5616_(player.m_6080_());
        mob.f_20886_ = player.f_20886_;
        mob.f_20883_ = player.f_20883_;
        mob.f_20884_ = player.f_20884_;
        mob.m_20124_(player.m_20089_());
        mob.m_20256_(player.m_20184_());
        mob.m_6853_(player.m_20096_());
        mob.f_20911_ = player.f_20911_;
        mob.f_20913_ = player.f_20913_;
        mob.f_20912_ = player.f_20912_;
        mob.f_20920_ = player.f_20920_;
        mob.f_20921_ = player.f_20921_;
        copyWalkAnimation(player, mob);
        if (mob instanceof EnderDragon dragon)
            prepareDragonAnimation(player, dragon);
        if (mob instanceof WitherBoss wither)
            prepareWitherHeads(player, wither);
    }

    private static void copyWalkAnimation(AbstractClientPlayer player, LivingEntity mob) {
        // The accessors copy old speed, speed and position of the walk animation, so limb swing
        // follows the player.
        WalkAnimationStateAccessor source = (WalkAnimationStateAccessor) player.f_267362_;
        WalkAnimationStateAccessor target = (WalkAnimationStateAccessor) mob.f_267362_;
        target.noeabosses$setSpeedOld(source.noeabosses$getSpeedOld());
        target.noeabosses$setSpeed(source.noeabosses$getSpeed());
        target.noeabosses$setPosition(source.noeabosses$getPosition());
    }

    // Fills the dragon's position history and wing flap from the source's tick count.
    private static void prepareDragonAnimation(LivingEntity source, EnderDragon dragon) {
        // The index stays in 0..63. For tick 130 the index is 2; age 0 writes slot 2, and age 3
        // writes (2 - 3) & 63 = 63, because `-` binds tighter than `&`. Each entry holds the
        // source yaw with a sway of up to ±3, the source Y with a bob of up to ±0.12, and 0,
        // stepping the phase 0.115 per tick of age.
        int tick = source.f_19797_;
        dragon.f_31093_ = tick & 63;
        for (int age = 0; age < dragon.f_31092_.length; age++) {
            int slot = dragon.f_31093_ - age & 63;
            double phase = (tick - age) * 0.115D;
            dragon.f_31092_[slot][0] = source.m_146908_() + Math.sin(phase) * 3.0D;
            dragon.f_31092_[slot][1] = source.m_20186_() + Math.sin(phase * 0.67D) * 0.12D;
            dragon.f_31092_[slot][2] = 0.0D;
        }
        // Previous and current wing values in [0, 1) over a 50-tick cycle; floorMod keeps tick 0
        // valid, giving 49 / 50 = 0.98 and then 0.0.
        dragon.f_31081_ = Math.floorMod(tick - 1, 50) / 50.0F;
        dragon.f_31082_ = Math.floorMod(tick, 50) / 50.0F;
    }

    /**
     * Both extra-head slots get the player's head yaw and pitch, with old values equal to current
     * so nothing is interpolated between ticks.
     */
    private static void prepareWitherHeads(LivingEntity player, WitherBoss wither) {
        WitherBossAccessor access = (WitherBossAccessor) wither;
        float yaw = player.m_6080_();
        float pitch = player.m_146909_();
        for (int index = 0; index < 2; index++) {
            access.noeabosses$getYRotHeads()[index] = yaw;
            access.noeabosses$getYRotOldHeads()[index] = yaw;
            access.noeabosses$getXRotHeads()[index] = pitch;
            access.noeabosses$getXRotOldHeads()[index] = pitch;
        }
    }

    /**
     * Places the accessory from the mob's bounding box when the model did not place it.
     */
    private static void renderBoundsAccessory(PoseStack poses, MultiBufferSource buffers, int light,
                                              AbstractClientPlayer player, LivingEntity mob, V090Data data) {
        // Rotates by 180 minus the mob's yaw, so the offsets below are in the mob's facing frame.
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - mob.m_146908_()));
        FusionMobAttachmentProfiles.Profile profile =
                FusionMobAttachmentProfiles.forEntity(mob);
        // Width relative to 0.6, clamped to [0.55, 1.8]: width 0.6 gives 1.0, and width 1.2 gives
        // 2.0, clamped to 1.8.
        float modelScale = Math.max(0.55F, Math.min(1.8F, mob.m_20205_() / 0.6F));
        if ("arm_band".equals(data.activeFusionType)) {
            // Place the band beside the mob, a little above half its height.
            poses.m_85837_(-mob.m_20205_() * 0.62D,
                    mob.m_20206_() * 0.58D, 0.0D);
            profile.band().transform().apply(poses);
            profile.band().applyScale(poses, modelScale);
            // Negating X mirrors the band mesh, as the dragon LIMB path also does.
            poses.m_85841_(-1.0F, 1.0F, 1.0F);
            VertexConsumer vertices = buffers.m_6299_(
                    RenderType.m_110458_(FusionArmBandRenderer.TEXTURE));
            FusionArmBandMesh.render(poses, vertices, light);
            markAccessoryRendered(mob);
        } else if ("potara".equals(data.activeFusionType)) {
            // Potara are placed at 87% of the mob's height, centered.
            double head = mob.m_20206_() * 0.87D;
            poses.m_85837_(0.0D, head, 0D);
            profile.potara().transform().apply(poses);
            FusionPotaraMesh.renderPair(poses, buffers, light,
                    FusionMobAttachmentProfiles.potaraSpread(mob, profile), 0.0D, 0.0D,
                    FusionMobAttachmentProfiles.potaraScale(mob, profile));
            markAccessoryRendered(mob);
        }
        poses.m_85849_();
    }

    /**
     * Hair sits at 92% of the bounding-box height; it is marked only if renderHair reports it drew
     * something, otherwise postLiving or renderSurrogate may try again.
     */
    private static void renderBoundsHair(PoseStack poses, MultiBufferSource buffers, int light,
                                         AbstractClientPlayer player, LivingEntity mob,
                                         V090Data data, float partialTick) {
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - mob.m_146908_()));
        poses.m_85837_(0.0D, mob.m_20206_() * 0.92D, 0.0D);
        FusionMobAttachmentProfiles.Profile profile =
                FusionMobAttachmentProfiles.forEntity(mob);
        profile.hair().transform().apply(poses);
        float scale = FusionMobAttachmentProfiles.hairScale(mob, profile);
        if (FusionMobPlayerFeatures.renderHair(poses, buffers, light, player, data,
                partialTick, scale, false)) markHairRendered(mob);
        poses.m_85849_();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The cached mobs belong to the level being left; clearing FAILED also gives every type a
        // fresh attempt on the next connection.
        CACHE.clear();
        FAILED.clear();
        FusionMobPlayerFeatures.clearCaches();
    }

    private record CachedMob(String id, LivingEntity entity) {
    }

    /**
     * The flags start false and are set by the mark methods or the dragon path. basePose is set
     * only in renderSurrogate and stays null in previews.
     */
    private static final class RenderContext {
        private final LivingEntity entity;
        private final V090Data data;
        private final AbstractClientPlayer player;
        private Matrix4f basePose;
        private boolean accessoryRendered;
        private boolean hairRendered;

        private RenderContext(LivingEntity entity, V090Data data, AbstractClientPlayer player) {
            this.entity = entity;
            this.data = data;
            this.player = player;
        }
    }
}
