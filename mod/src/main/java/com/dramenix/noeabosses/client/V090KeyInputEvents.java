/*
 * Polls the addon's key mappings once per client tick and turns key presses into server requests
 * for aura toggling, spectator cancel holds, senzu and potara actions, transforms and fusion
 * techniques. Most requests go through V090Network.request with a fresh V090ClientState sequence
 * number; the aura toggle uses DragonMineZ's own ExecuteActionC2S packet. Static fields keep state
 * between ticks: the last spectator-cancel state sent, and a hold counter that turns the
 * fusion-ability key into a 60-tick charge while an ultra five-way fusion is active.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client handling of the addon's aura, senzu, transform and fusion ability keys. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class V090KeyInputEvents {
    /**
     * Last spectator-cancel state sent; a request goes out only when the held state changes, so
     * the server gets press and release edges, not one per tick.
     */
    private static boolean spectatorCancelHeld;
    private static int ultraAbilityHoldTicks;
    private static boolean ultraAbilityTriggered;
    /**
     * 60 client ticks, about three seconds at the standard 20 ticks per second.
     */
    private static final int ULTRA_ABILITY_HOLD_TICKS = 60;

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases; filtering to END keeps each key's
        // handling to one pass per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();

        // Queued aura clicks are drained into one flag, so several presses within one tick send a
        // single toggle.
        boolean toggleAura = false;
        while (V090KeyMappings.TOGGLE_AURA.m_90859_()) toggleAura = true;
        if (toggleAura && minecraft.f_91074_ != null && minecraft.f_91080_ == null
                && !minecraft.f_91074_.m_5833_()) {
            StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_)
                    .ifPresent(data -> {
                        if (data.getSkills().hasSkill("kicontrol")) {
                            // Sends the opposite of the current permanent-aura status; players
                            // without the "kicontrol" skill send nothing.
                            NetworkHandler.sendToServer(
                                    new ExecuteActionC2S(
                                            ExecuteActionC2S.ActionType.TOGGLE_AURA,
                                            !data.getStatus().isPermanentAura()));
                        }
                    });
        }

        // Leaving spectator mode or opening a screen makes this false, which sends a release if a
        // hold was active.
        boolean cancelHeld = minecraft.f_91074_ != null && minecraft.f_91074_.m_5833_()
                && minecraft.f_91080_ == null
                && CloseRangeCombatKeyMappings.ACTIVATE.m_90857_();
        if (cancelHeld != spectatorCancelHeld) {
            spectatorCancelHeld = cancelHeld;
            V090Network.request(V090Action.SPECTATOR_CANCEL_HOLD, -1,
                    cancelHeld ? 1 : 0, V090ClientState.nextSequence());
        }

        while (V090KeyMappings.USE_SENZU_POUCH.m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                boolean throwHeld = CloseRangeCombatKeyMappings.ACTIVATE.m_90857_();
                // Throw key plus a left potara in either hand forces a potara throw; throw key
                // alone throws a senzu; otherwise the senzu is eaten.
                V090Action action = throwHeld && holdsLeftPotara(
                        minecraft.f_91074_.m_21205_(), minecraft.f_91074_.m_21206_())
                        ? V090Action.POTARA_FORCE_THROW
                        : throwHeld ? V090Action.SENZU_THROW : V090Action.SENZU_EAT;
                V090Network.request(action, -1, 0, V090ClientState.nextSequence());
            }
        }
        while (V090KeyMappings.EVIL_EYE_TRANSFORM.m_90859_()) {
            if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                V090Data state = V090ClientState.local();
                V090Action action = state.fusionRecovery
                        ? V090Action.FUSION_FORM
                        : V090Action.EVIL_EYE_TRANSFORM;
                // Fusing turns this key into the fusion form request; the third argument is 0 when
                // m_6144_ is true and 1 otherwise.
                V090Network.request(action, -1, minecraft.f_91074_.m_6144_() ? 0 : 1,
                        V090ClientState.nextSequence());
            }
        }

        V090Data data = V090ClientState.local();
        boolean ultraAbility = minecraft.f_91074_ != null && minecraft.f_91080_ == null
                && data.fusionRecovery && data.ultraFusionAppearance
                && "five_way".equals(data.activeFusionType);
        // Ultra case: each tick the key is down adds one, firing once at 60; the trigger flag
        // stops further counting until release, and releasing at 59 resets without sending.
        if (ultraAbility) {
            // Drain clicks; the ultra ability fires on a held key instead.
            while (V090KeyMappings.FUSION_ABILITY.m_90859_()) { }
            if (V090KeyMappings.FUSION_ABILITY.m_90857_()) {
                if (!ultraAbilityTriggered && ++ultraAbilityHoldTicks >= ULTRA_ABILITY_HOLD_TICKS) {
                    ultraAbilityTriggered = true;
                    V090Network.request(V090Action.FUSION_TECHNIQUE, -1,
                            ULTRA_ABILITY_HOLD_TICKS, V090ClientState.nextSequence());
                }
            } else {
                ultraAbilityHoldTicks = 0;
                ultraAbilityTriggered = false;
            }
        } else {
            // Leaving the ultra state clears any partial charge so it cannot carry over into a
            // later fusion.
            ultraAbilityHoldTicks = 0;
            ultraAbilityTriggered = false;
            // Clicks are drained even when not fusing so they do not pile up, but a technique is
            // requested only while fusing.
            while (V090KeyMappings.FUSION_ABILITY.m_90859_()) {
                if (minecraft.f_91074_ != null && minecraft.f_91080_ == null
                        && data.fusionRecovery) {
                    V090Network.request(V090Action.FUSION_TECHNIQUE, -1, 0,
                            V090ClientState.nextSequence());
                }
            }
        }
    }

    private static boolean holdsLeftPotara(ItemStack main, ItemStack off) {
        // Either hand counts, so a left potara in the off hand also enables the forced throw.
        return isLeftPotara(main) || isLeftPotara(off);
    }

    private static boolean isLeftPotara(ItemStack stack) {
        return stack.m_150930_(
                MainItems.POTHALA_LEFT.get())
                || stack.m_150930_(
                MainItems.GREEN_POTHALA_LEFT.get());
    }

    private V090KeyInputEvents() {}
}
