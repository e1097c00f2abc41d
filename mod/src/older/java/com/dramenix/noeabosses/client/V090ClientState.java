/*
 * Keeps a client-side cache of each player's V090Data, keyed by UUID, and reacts when the server
 * sends a new copy. accept stores the copy, then uses the previous entry to decide whether to
 * refresh the entity's size or name, open or close the fusion dance screen, and start or stop
 * cutscene animations. The readers formDesign, renderView and get look first at
 * FusionSceneClient's staged state, then at FormForgePreview, and only then at the cache.
 * OWNER_SYNCED remembers which players have received a self payload. Both collections and the
 * sequence counter are reset on every login and logout.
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
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side display cache. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class V090ClientState {
    /**
     * Stored values are copies made by accept or by the local setters, but renderView hands out
     * these same instances, so changing a returned object changes the cache.
     */
    private static final Map<UUID, V090Data> STATES = new ConcurrentHashMap<>();
    private static final Set<UUID> OWNER_SYNCED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public static void accept(UUID target, boolean selfPayload, V090Data data) {
        if (target == null || data == null) {
            return;
        }
        if (selfPayload) {
            OWNER_SYNCED.add(target);
        }
        V090Data old = STATES.get(target);
        // The previous entry is read before the put so it can be compared against the new data
        // below, and a copy is stored so the caller's object stays separate from the cache.
        STATES.put(target, data.copy());
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ != null) {
            Player entity = client.f_91073_.m_46003_(target);
            // With no previous entry the old scale counts as 1.0, and a missing entry also forces
            // the refresh on its own; a scale change smaller than 0.0001 is ignored.
            float oldScale = old == null ? 1.0F : scale(old);
            float newScale = scale(data);
            if (entity != null
                    && (Math.abs(oldScale - newScale) > 0.0001F
                    || old == null
                    || !old.customFormAppearance.equals(data.customFormAppearance)
                    || !old.customForm2Appearance.equals(data.customForm2Appearance))) {
                entity.m_6210_();
            }
            // With no previous entry the name is refreshed only when fusionRecovery is set;
            // otherwise it is refreshed when that flag or the fusion display name changes.
            boolean names = old == null
                    ? data.fusionRecovery
                    : old.fusionRecovery != data.fusionRecovery
                    || !old.fusionDisplayName.equals(data.fusionDisplayName);
            if (entity != null && names) {
                entity.refreshDisplayName();
            }
        }
        // Only self payloads for the local player drive the screen: a non-empty dance sequence
        // opens FusionDanceScreen unless it is already open, and an empty one closes the current
        // screen only when that screen is FusionDanceScreen.
        if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(target)) {
            if (selfPayload && !data.fusionDanceSequence.isEmpty()
                    && !(client.f_91080_ instanceof FusionDanceScreen)) {
                client.m_91152_(new FusionDanceScreen());
            } else if (selfPayload && data.fusionDanceSequence.isEmpty()
                    && client.f_91080_ instanceof FusionDanceScreen) {
                client.m_91152_(null);
            }
        }
        if (client.f_91073_ != null) {
            Player entity = client.f_91073_.m_46003_(target);
            // Animations are skipped while FusionSceneClient owns the camera for this player.
            if (entity instanceof IPlayerAnimatable animatable
                    && !FusionSceneClient.ownsCamera(target)) {
                String type = old == null ? "" : old.fusionCutsceneType;
                // When there is no previous entry, type is "", so a non-empty new type fails
                // equals and the || short-circuits before old.fusionCutsceneEnd is read. A changed
                // end with the same type restarts the animation.
                if (!data.fusionCutsceneType.isEmpty()
                        && (!data.fusionCutsceneType.equals(type)
                        || old.fusionCutsceneEnd != data.fusionCutsceneEnd)) {
                    String animation = "potara".equals(data.fusionCutsceneType)
                            ? "base.fusion_pothala_left"
                            : "base.fusion_dance_left";
                    animatable.dragonminez$playKiAnimation(animation, false);
                } else if (data.fusionCutsceneType.isEmpty() && !type.isEmpty()) {
                    animatable.dragonminez$stopKiAnimation();
                }
            }
        }
    }

    public static CustomFormDesign formDesign(UUID player, int tier) {
        V090Data state = FusionSceneClient.stagedState(player);
        if (state == null) {
            state = FormForgePreview.state(player);
        }
        if (state == null) {
            state = STATES.get(player);
        }
        // Returns null when the requested tier exceeds the stored customFormTier, for example tier
        // 3 against customFormTier 2.
        return state != null && tier <= state.customFormTier
                ? CustomFormDesign.from(state, tier) : null;
    }

    private static final V090Data EMPTY_RENDER_STATE = new V090Data();

    public static V090Data renderView(UUID player) {
        V090Data staged = FusionSceneClient.stagedState(player);
        if (staged != null) {
            return staged;
        }
        V090Data preview = FormForgePreview.state(player);
        if (preview != null) {
            return preview;
        }
        // Unlike get, this returns the live cached object or the shared empty instance without
        // copying.
        return player == null
                ? EMPTY_RENDER_STATE
                : STATES.getOrDefault(player, EMPTY_RENDER_STATE);
    }

    /**
     * Always returns a copy or a fresh object, so callers may change it freely; a null player,
     * like an unknown one, gets an empty V090Data.
     */
    public static V090Data get(UUID player) {
        V090Data staged = FusionSceneClient.stagedState(player);
        if (staged != null) {
            return staged.copy();
        }
        V090Data preview = FormForgePreview.state(player);
        if (preview != null) {
            return preview.copy();
        }
        V090Data data = player == null ? null : STATES.get(player);
        return data == null ? new V090Data() : data.copy();
    }

    public static V090Data local() {
        Minecraft client = Minecraft.m_91087_();
        return client.f_91074_ == null ? new V090Data()
                : get(client.f_91074_.m_20148_());
    }

    public static boolean hasOwnerState(UUID player) {
        return player != null && OWNER_SYNCED.contains(player);
    }

    private static float scale(V090Data data) {
        return EvilEyeScale.physicalScale(data.demonEvilEye,
                data.demonEvilEyeForm,
                data.fusionScale);
    }

    public static void setLocalEyeOverlay(boolean enabled) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) {
            return;
        }
        // The entry is copied and then replaced, never changed in place, so objects already
        // returned by renderView keep their old values; the next accept for this player overwrites
        // the setting.
        V090Data data = STATES.getOrDefault(client.f_91074_.m_20148_(), new V090Data()).copy();
        data.eyeOverlayEnabled = enabled;
        STATES.put(client.f_91074_.m_20148_(), data);
    }

    public static void setLocalEyeOverlayOffset(int pixels) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) {
            return;
        }
        V090Data data = STATES.getOrDefault(client.f_91074_.m_20148_(), new V090Data()).copy();
        // Clamped to the range -8 to 8, so 12 becomes 8 and -20 becomes -8.
        data.eyeOverlayPixelOffset = Math.max(-8, Math.min(8, pixels));
        STATES.put(client.f_91074_.m_20148_(), data);
    }

    public static V090Data cutsceneForMaster(UUID master) {
        if (master == null) {
            return null;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return null;
        }
        long now = client.f_91073_.m_46467_();
        String key = master.toString();
        // The cutscene window is half-open: with start 100 and end 160, the level time from
        // m_46467_ matches at 100 and 159 but not at 160. If several entries match, which one is
        // returned depends on the map's iteration order.
        for (V090Data data : STATES.values()) {
            if (!data.fusionCutsceneType.isEmpty()
                    && data.fusionCutsceneEnd > data.fusionCutsceneStart
                    && now >= data.fusionCutsceneStart
                    && now < data.fusionCutsceneEnd
                    && key.equals(data.fusionCutsceneMasterUuid)) {
                return data.copy();
            }
        }
        return null;
    }

    public static boolean isMergedMaster(UUID master) {
        if (master == null) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) {
            return false;
        }
        String key = master.toString();
        for (Map.Entry<UUID, V090Data> entry : STATES.entrySet()) {
            // Entries for players that the level cannot currently find are ignored.
            if (client.f_91073_.m_46003_(entry.getKey()) == null) {
                continue;
            }
            V090Data data = entry.getValue();
            if (data.fusionRecovery && key.equals(data.activeFusionMasterUuid)) {
                return true;
            }
        }
        return false;
    }

    public static int nextSequence() {
        // The mask keeps the result non-negative after the counter wraps: once the counter passes
        // Integer.MAX_VALUE it reads Integer.MIN_VALUE, and masking that gives 0.
        return SEQUENCE.getAndIncrement() & Integer.MAX_VALUE;
    }

    public static void clear() {
        STATES.clear();
        OWNER_SYNCED.clear();
        SEQUENCE.set(0);
    }

    /**
     * Clearing on both login and logout keeps cached state from one connection from appearing in
     * the next.
     */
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
