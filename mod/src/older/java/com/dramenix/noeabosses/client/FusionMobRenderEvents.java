/*
 * Replaces a player's normal render with a client-side mob while that player's synced data reports
 * a fusion recovery with a mob entity type, then draws the player's hair and fusion accessory onto
 * that mob. Player render events and external callers go through renderSurrogate, which fetches or
 * builds a cached mob for the player, copies the player's pose onto it, and renders it with a
 * static context set. Hooks called during that render read the context to attach hair and
 * accessories. Anything still unmarked afterwards is drawn at positions derived from the mob's
 * bounding box. Render or creation failures quarantine the mob type for that player, and logout
 * clears all of this state.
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
import net.minecraft.client.model.EntityModel;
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

import org.slf4j.Logger;

@Mod.EventBusSubscriber(
        modid = "noeabosses",
        value = Dist.CLIENT
)
public final class FusionMobRenderEvents {
    /**
     * Keyed by player UUID; each player keeps at most one surrogate mob, which is reused while its
     * type id and level still match.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, CachedMob> CACHE = new HashMap();
    /**
     * Holds the mob type id that last failed for a player; while the player's data still names
     * that id, no surrogate is built and the normal player render runs.
     */
    private static final Map<UUID, String> FAILED = new HashMap();
    /**
     * Non-null only during a surrogate render or an attachment preview, so it doubles as a guard
     * against nested surrogate renders.
     */
    private static FusionMobRenderEvents.RenderContext current;

    /**
     * Runs before lower-priority listeners, and the null check on current stops a player render
     * that happens inside a surrogate render from starting another surrogate.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pre(RenderPlayerEvent.Pre event) {
        if (current == null && event.getEntity() instanceof AbstractClientPlayer player) {
            if (renderSurrogate(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight())) {
                // Cancelling skips the player model for this frame; this also happens on the
                // failure path, where renderSurrogate returns true after quarantining the type.
                event.setCanceled(true);
            }
        }
    }

    /**
     * Renders the player's Fusion mob surrogate for an external renderer; does nothing while a
     * surrogate render is already in progress.
     */
    public static boolean renderFromDmz(AbstractClientPlayer player, float entityYaw, float partialTick,
                                        PoseStack poses, MultiBufferSource buffers, int light) {
        return current == null && renderSurrogate(player, entityYaw, partialTick, poses, buffers, light);
    }

    private static boolean renderSurrogate(AbstractClientPlayer player, float entityYaw, float partialTick,
                                           PoseStack poses, MultiBufferSource buffers, int light) {
        V090Data data = V090ClientState.renderView(player.m_20148_());
        // A surrogate is needed only when recovery is active and a type id is present; otherwise
        // the cache and quarantine entries are dropped so a later fusion starts fresh.
        if (data.fusionRecovery && !data.fusionMobEntityType.isEmpty() && player.m_9236_() != null) {
            LivingEntity mob = surrogate(player, data.fusionMobEntityType);
            // Null means the type is quarantined or could not be created as a living entity, so
            // the caller falls back to the normal player render.
            if (mob == null) {
                return false;
            } else {
                copyPose(player, mob);
                FusionMobRenderEvents.RenderContext context = new FusionMobRenderEvents.RenderContext(mob, data, player);
                // The context must be set before dispatch so the hooks invoked inside the entity
                // render recognise this exact mob instance.
                current = context;
                // The renderer gets its own stack, so leftover pushes cannot corrupt the caller's
                // stack; the balance check below detects them instead.
                PoseStack isolated = isolatedCopy(poses);
                try {
                    // Offsets are zero because the caller's pose is already positioned at the
                    // player.
                    Minecraft.m_91087_().m_91290_().m_114384_(mob, 0.0, 0.0, 0.0, entityYaw, partialTick, isolated,
                            buffers, light);
                    // Hair and accessory are drawn here only if no hook (model features, the
                    // dragon hook or postLiving) already marked them during the render.
                    if (!context.hairRendered) {
                        renderBoundsHair(isolated, buffers, light, player, mob, data, partialTick);
                    }
                    if (!context.accessoryRendered) {
                        renderBoundsAccessory(isolated, buffers, light, player, mob, data);
                    }
                    FusionMobNativeAuraBridge.enqueue(player, mob, partialTick, light);
                    // A stack left with more than its single base pose is treated as a renderer
                    // failure and sent to the catch block.
                    if (!isolated.m_85851_()) {
                        throw new IllegalStateException("surrogate renderer returned an unbalanced PoseStack");
                    }
                    FAILED.remove(player.m_20148_());
                    return true;
                } catch (RuntimeException renderFailure) {
                    CACHE.remove(player.m_20148_());
                    FAILED.put(player.m_20148_(), data.fusionMobEntityType);
                    LOGGER.warn(
                            "Quarantined Fusion mob renderer {} for player {}; the normal fused-player fallback will be used.",
                            new Object[]{data.fusionMobEntityType, player.m_20148_(),
                                    renderFailure});
                    return true;
                } finally {
                    // Runs on every exit, including exceptions, so no stale context leaks into
                    // later renders.
                    current = null;
                }
            }
        } else {
            CACHE.remove(player.m_20148_());
            FAILED.remove(player.m_20148_());
            return false;
        }
    }

    // Copies only the top pose so the surrogate renderer cannot unbalance the caller's stack.
    private static PoseStack isolatedCopy(PoseStack source) {
        PoseStack isolated = new PoseStack();
        // Both the pose matrix and the normal matrix are copied so transforms and lighting normals
        // match the caller's.
        isolated.m_85850_().m_252922_().set(source.m_85850_().m_252922_());
        isolated.m_85850_().m_252943_().set(source.m_85850_().m_252943_());
        return isolated;
    }

    /**
     * The check is by instance identity, so other mobs of the same type rendered in the same frame
     * get null.
     */
    public static V090Data activeData(LivingEntity entity) {
        return current != null && current.entity == entity ? current.data : null;
    }

    public static AbstractClientPlayer activePlayer(LivingEntity entity) {
        return current != null && current.entity == entity ? current.player : null;
    }

    /**
     * Setting a mark prevents the bounding-box fallback from drawing a second copy of the same
     * attachment.
     */
    public static void markAccessoryRendered(LivingEntity entity) {
        if (current != null && current.entity == entity) {
            current.accessoryRendered = true;
        }
    }

    public static void markHairRendered(LivingEntity entity) {
        if (current != null && current.entity == entity) {
            current.hairRendered = true;
        }
    }

    /**
     * Lowest priority runs after other post listeners; it draws the fallbacks in the event's pose
     * space, and whatever it marks is then skipped by renderSurrogate's own fallback checks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void postLiving(RenderLivingEvent.Post<?, ?> event) {
        if (current != null && current.entity == event.getEntity()) {
            if (!current.hairRendered) {
                renderBoundsHair(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                        current.player, current.entity, current.data, event.getPartialTick());
            }
            if (!current.accessoryRendered) {
                renderBoundsAccessory(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                        current.player, current.entity, current.data);
            }
        }
    }

    /**
     * Sets the context for a mob rendered outside renderSurrogate. Animation state comes from the
     * mob itself rather than a player. It returns false if a context is already active or any
     * argument is null, and every true result must be paired with endAttachmentPreview.
     */
    static boolean beginAttachmentPreview(LivingEntity entity, V090Data data, AbstractClientPlayer player) {
        if (current == null && entity != null && data != null && player != null) {
            if (entity instanceof EnderDragon dragon) {
                prepareDragonAnimation(entity, dragon);
            }

            if (entity instanceof WitherBoss wither) {
                prepareWitherHeads(entity, wither);
            }

            current = new FusionMobRenderEvents.RenderContext(entity, data, player);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears only a context that belongs to this entity, so a mismatched call leaves an active
     * render untouched.
     */
    static void endAttachmentPreview(LivingEntity entity) {
        if (current != null && current.entity == entity) {
            current = null;
        }
    }

    /**
     * Places attachments on the dragon's model parts through anchors instead of its bounding box;
     * each attachment is marked only when its anchor was found.
     */
    public static void renderEnderDragonFeatures(EnderDragon dragon, EnderDragonRenderer.DragonModel model,
                                                 PoseStack poses, MultiBufferSource buffers, int light,
                                                 float partialTick) {
        if (current != null && current.entity == dragon) {
            FusionMobAttachmentProfiles.Profile profile = FusionMobAttachmentProfiles.forEntity(dragon);
            if (!current.hairRendered) {
                poses.m_85836_();
                boolean anchored = FusionMobModelAnchors.translate(poses, (EntityModel) model, profile.hair().anchor());
                boolean renderedHair = false;
                if (anchored) {
                    profile.hair().transform().apply(poses);
                    renderedHair = FusionMobPlayerFeatures.renderHair(poses, buffers, light, current.player,
                            current.data,
                            partialTick, FusionMobAttachmentProfiles.hairScale(dragon, profile), true);
                }

                poses.m_85849_();
                // Assigned rather than set to true, so a missing anchor or an unrendered hair
                // leaves the flag false and the bounds fallback still runs.
                current.hairRendered = renderedHair;
            }

            if (!current.accessoryRendered && "potara".equals(current.data.activeFusionType)) {
                poses.m_85836_();
                FusionMobAttachmentProfiles.PotaraPlacement potara = profile.potara();
                if (FusionMobModelAnchors.translate(poses, (EntityModel) model, potara.anchor())) {
                    potara.transform().apply(poses);
                    FusionPotaraMesh.renderPair(poses, buffers, light,
                            FusionMobAttachmentProfiles.potaraSpread(dragon, profile), 0.01, 0.0,
                            FusionMobAttachmentProfiles.potaraScale(dragon, profile));
                    current.accessoryRendered = true;
                }

                poses.m_85849_();
            }

            if (!current.accessoryRendered && "arm_band".equals(current.data.activeFusionType)) {
                poses.m_85836_();
                FusionMobAttachmentProfiles.BandPlacement band = profile.band();
                // The early return pops the pose it pushed, keeping the stack balanced.
                if (!FusionMobModelAnchors.translate(poses, (EntityModel) model, band.anchor())) {
                    poses.m_85849_();
                    return;
                }

                band.transform().apply(poses);
                if (band.mode() == FusionMobAttachmentProfiles.BandMode.LIMB) {
                    float dynamicScale = FusionMobAttachmentProfiles.limbScale(dragon, profile, false);
                    FusionArmBandMesh.translateAboveElbow(poses);
                    // The negative X scale mirrors the band mesh; its size follows the dragon's
                    // limb scale.
                    poses.m_85841_(-dynamicScale, dynamicScale, dynamicScale);
                } else {
                    band.applyScale(poses, 1.0F);
                    FusionArmBandMesh.centerAtOrigin(poses);
                }

                VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(FusionArmBandRenderer.TEXTURE));
                FusionArmBandMesh.render(poses, vertices, light);
                poses.m_85849_();
                current.accessoryRendered = true;
            }

        }
    }

    /**
     * A quarantine entry blocks only the id that failed; a different id clears it and is tried
     * again. The cache is reused only for the same id in the same level. Otherwise a new entity is
     * created from the parsed id. A non-living result is discarded, and a creation exception
     * quarantines the id.
     */
    private static LivingEntity surrogate(AbstractClientPlayer player, String id) {
        String failed = FAILED.get(player.m_20148_());
        if (id.equals(failed)) {
            return null;
        } else {
            if (failed != null) {
                FAILED.remove(player.m_20148_());
            }

            FusionMobRenderEvents.CachedMob cached = CACHE.get(player.m_20148_());
            if (cached != null && cached.id().equals(id) && cached.entity().m_9236_() == player.m_9236_()) {
                return cached.entity();
            } else {
                try {
                    // An unparsable id yields a null key, which leads to the null return below
                    // without any quarantine entry.
                    ResourceLocation key = ResourceLocation.m_135820_(id);
                    EntityType<?> type = key == null ? null : (EntityType) ForgeRegistries.ENTITY_TYPES.getValue(key);
                    Entity entity = type == null ? null : type.m_20615_(player.m_9236_());
                    if (entity instanceof LivingEntity living) {
                        CACHE.put(player.m_20148_(), new FusionMobRenderEvents.CachedMob(id, living));
                        return living;
                    }

                    if (entity != null) {
                        entity.m_146870_();
                    }
                } catch (RuntimeException creationFailure) {
                    FAILED.put(player.m_20148_(), id);
                }

                CACHE.remove(player.m_20148_());
                return null;
            }
        }
    }

    /**
     * Position, body and head rotations, each with its previous-tick value, together with pose,
     * motion, ground state and swing fields, are copied so the mob's renderer interpolates with
     * the same partial tick the player uses.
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
        if (mob instanceof EnderDragon dragon) {
            prepareDragonAnimation(player, dragon);
        }

        if (mob instanceof WitherBoss wither) {
            prepareWitherHeads(player, wither);
        }

    }

    /**
     * Copies the walk-animation speed, previous speed and position through the accessor so the
     * mob's limb swing follows the player's steps.
     */
    private static void copyWalkAnimation(AbstractClientPlayer player, LivingEntity mob) {
        WalkAnimationStateAccessor source = (WalkAnimationStateAccessor) player.f_267362_;
        WalkAnimationStateAccessor target = (WalkAnimationStateAccessor) mob.f_267362_;
        target.noeabosses$setSpeedOld(source.noeabosses$getSpeedOld());
        target.noeabosses$setSpeed(source.noeabosses$getSpeed());
        target.noeabosses$setPosition(source.noeabosses$getPosition());
    }

    /**
     * Fills the dragon's 64-entry position ring from the tick count. For tick 130 the pointer is
     * 130 & 63 = 2, and age 3 lands in slot (2 - 3) & 63 = 63. Each entry is the source yaw plus a
     * sine wobble of up to 3, and the source Y plus one of up to 0.12, advancing 0.115 radians per
     * tick.
     */
    private static void prepareDragonAnimation(LivingEntity source, EnderDragon dragon) {
        int tick = source.f_19797_;
        dragon.f_31093_ = tick & 63;

        for (int age = 0; age < dragon.f_31092_.length; ++age) {
            int slot = dragon.f_31093_ - age & 63;
            double phase = (double) (tick - age) * 0.115;
            dragon.f_31092_[slot][0] = (double) source.m_146908_() + Math.sin(phase) * 3.0;
            dragon.f_31092_[slot][1] = source.m_20186_() + Math.sin(phase * 0.67) * 0.12;
            dragon.f_31092_[slot][2] = 0.0;
        }

        // floorMod keeps both values in [0, 1) even when tick is 0: the earlier value becomes
        // 49/50 = 0.98 and the current one 0.
        dragon.f_31081_ = (float) Math.floorMod(tick - 1, 50) / 50.0F;
        dragon.f_31082_ = (float) Math.floorMod(tick, 50) / 50.0F;
    }

    /**
     * Sets the current and previous values to the same yaw and pitch so no interpolation happens
     * between them.
     */
    private static void prepareWitherHeads(LivingEntity player, WitherBoss wither) {
        WitherBossAccessor access = (WitherBossAccessor)wither;
        float yaw = player.m_6080_();
        float pitch = player.m_146909_();

        for(int index = 0; index < 2; ++index) {
            access.noeabosses$getYRotHeads()[index] = yaw;
            access.noeabosses$getYRotOldHeads()[index] = yaw;
            access.noeabosses$getXRotHeads()[index] = pitch;
            access.noeabosses$getXRotOldHeads()[index] = pitch;
        }

    }

    /**
     * Rotates by 180 minus the mob's yaw into its facing, then places the accessory by
     * bounding-box fractions.
     */
    private static void renderBoundsAccessory(PoseStack poses, MultiBufferSource buffers, int light,
                                              AbstractClientPlayer player, LivingEntity mob, V090Data data) {
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - mob.m_146908_()));
        FusionMobAttachmentProfiles.Profile profile = FusionMobAttachmentProfiles.forEntity(mob);
        // The scale is width / 0.6, clamped to [0.55, 1.8]. A 0.6-wide mob gets 1.0, and a
        // 3.0-wide mob gets 5.0, which is clamped to 1.8.
        float modelScale = Math.max(0.55F, Math.min(1.8F, mob.m_20205_() / 0.6F));
        if ("arm_band".equals(data.activeFusionType)) {
            poses.m_85837_(-((double) mob.m_20205_()) * 0.62, (double) mob.m_20206_() * 0.58, 0.0);
            profile.band().transform().apply(poses);
            profile.band().applyScale(poses, modelScale);
            poses.m_85841_(-1.0F, 1.0F, 1.0F);
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(FusionArmBandRenderer.TEXTURE));
            FusionArmBandMesh.render(poses, vertices, light);
            // Only the arm_band and potara branches mark the accessory; other fusion types draw
            // nothing here.
            markAccessoryRendered(mob);
        } else if ("potara".equals(data.activeFusionType)) {
            double head = (double) mob.m_20206_() * 0.87;
            poses.m_85837_(0.0, head, 0.0);
            profile.potara().transform().apply(poses);
            FusionPotaraMesh.renderPair(poses, buffers, light,
                    FusionMobAttachmentProfiles.potaraSpread(mob, profile),
                    0.0, 0.0, FusionMobAttachmentProfiles.potaraScale(mob, profile));
            markAccessoryRendered(mob);
        }

        poses.m_85849_();
    }

    /**
     * Hair is marked only when renderHair reports success, so a failed draw is attempted again by
     * later fallbacks.
     */
    private static void renderBoundsHair(PoseStack poses, MultiBufferSource buffers, int light,
                                         AbstractClientPlayer player, LivingEntity mob, V090Data data,
                                         float partialTick) {
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - mob.m_146908_()));
        poses.m_85837_(0.0, (double) mob.m_20206_() * 0.92, 0.0);
        FusionMobAttachmentProfiles.Profile profile = FusionMobAttachmentProfiles.forEntity(mob);
        profile.hair().transform().apply(poses);
        float scale = FusionMobAttachmentProfiles.hairScale(mob, profile);
        if (FusionMobPlayerFeatures.renderHair(poses, buffers, light, player, data, partialTick, scale, false)) {
            markHairRendered(mob);
        }

        poses.m_85849_();
    }

    /**
     * Clearing on logout drops mobs that still reference the old level and forgets quarantines
     * between sessions.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CACHE.clear();
        FAILED.clear();
        FusionMobPlayerFeatures.clearCaches();
    }

    private FusionMobRenderEvents() {
    }

    /**
     * Per-render state. The identity fields select which entity the hooks act on, and the two
     * flags track attachments that are already drawn.
     */
    private static final class RenderContext {
        private final LivingEntity entity;
        private final V090Data data;
        private final AbstractClientPlayer player;
        private boolean accessoryRendered;
        private boolean hairRendered;

        private RenderContext(LivingEntity entity, V090Data data, AbstractClientPlayer player) {
            this.entity = entity;
            this.data = data;
            this.player = player;
        }
    }

    private record CachedMob(String id, LivingEntity entity) {
    }
}
