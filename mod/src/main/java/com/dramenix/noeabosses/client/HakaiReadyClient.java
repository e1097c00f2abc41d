/*
 * Tracks which players are in the hakai ready state from HakaiReadyPacket, and turns
 * technique-slot key holds into hold actions sent through DeepSpaceNetwork. Each tick finds the
 * first equipped slot holding the grab technique whose chord is down, checks whether the player
 * may act, feeds both into HakaiHoldInput and sends any non-negative action. nativeSlotDown hides
 * those same slots from native technique handling. checkWorld resets READY and the input whenever
 * the level changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.HakaiHoldInput;
import com.dramenix.noeabosses.HakaiReadyPacket;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class HakaiReadyClient {
    private static final Set<UUID> READY = new HashSet<>();
    private static HakaiHoldInput input = new HakaiHoldInput();
    private static Object world;

    private HakaiReadyClient() {}

    public static void accept(HakaiReadyPacket packet) {
        checkWorld();
        if (packet.ready()) READY.add(packet.player());
        else {
            // A not-ready packet for the local player also consumes the pending hold input.
            READY.remove(packet.player());
            var local = Minecraft.m_91087_().f_91074_;
            if (local != null && local.m_20148_().equals(packet.player())) input.consume();
        }
    }

    public static boolean posing(Entity entity) {
        // Only entities in the tracked level count, and only if they are ready or are a hakai
        // holder in ClientGrabState.
        return entity.m_9236_() == world && (READY.contains(entity.m_20148_()) || ClientGrabState.isHakaiHolder(entity.m_19879_()));
    }

    public static boolean ownsSlot(StatsData stats, int slot) {
        // A slot is owned only when the config flag is on, the slot is in 0..7 and the grab
        // technique is equipped there.
        return V1Config.value(V1Config.HAKAI_GRAB_HOLD)
                && slot >= 0 && slot < 8
                && "noea_hakai_erasure_grab".equals(stats.getTechniques().getEquippedSlots()[slot]);
    }

    // Slots bound to the hakai grab are handled here instead of by the native technique keys
    public static boolean nativeSlotDown(KeyMapping mapping, StatsData stats) {
        // Owned slots always report up here, so native technique keys never fire for them.
        for (int slot = 0; slot < 8; slot++) if (KeyBinds.TECHNIQUE_SLOTS[slot] == mapping && ownsSlot(stats, slot)) {
            return false;
        }
        return KeyBinds.isChordDown(mapping);
    }

    private static void checkWorld() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world == level) return;
        // The fresh input starts consumed.
        READY.clear(); input = new HakaiHoldInput(); input.consume(); world = level;
    }

    @SubscribeEvent
    public static void untracked(EntityLeaveLevelEvent event) {
        // Players leaving a level for which m_5776_ is true are dropped from READY.
        if (event.getLevel().m_5776_()) READY.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        checkWorld();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        if (s == null) return;
        KeyModifier first = KeyBinds.TECHNIQUE_SLOTS[0].getKeyModifier();
        KeyModifier second = KeyBinds.TECHNIQUE_SLOTS[4].getKeyModifier();
        boolean split = first != second;
        // When slots 0 and 4 use different modifiers, the bars are split. While the second bar's
        // modifier is active, slots 0 to 3 are skipped so the shared chord selects slots 4 to 7.
        boolean secondBar = split && KeyBinds.isBarModifierActive(second);
        int slot = -1;
        // slot stays −1 when no owned slot is held.
        for (int i = 0; i < 8; i++) if (ownsSlot(s, i) && !(secondBar && i < 4) && KeyBinds.isChordDown(KeyBinds.TECHNIQUE_SLOTS[i])) { slot = i; break; }
        // Saved before update, because action 2 reports the slot that was being held.
        int previous = input.slot();
        // Combines the screen, player, held-item and status checks, and refuses while the local
        // player is already a grab participant.
        boolean allowed = minecraft.f_91080_ == null && minecraft.m_91302_()
                && minecraft.f_91074_.m_6084_() && !minecraft.f_91074_.m_5833_() && !minecraft.f_91074_.m_20159_()
                && minecraft.f_91074_.m_21205_().m_41619_()
                && !s.getStatus().isStunned() && !s.getStatus().isBlocking() && !ClientGrabState.isLocalParticipant();
        int action = input.update(slot, allowed);
        if (action < 0) return;
        DeepSpaceNetwork.sendHakaiHold(action, action == 2 ? previous : input.slot());
        // On action 2, the local player leaves READY at once instead of waiting for a packet.
        if (action == 2) READY.remove(minecraft.f_91074_.m_20148_());
    }
}
