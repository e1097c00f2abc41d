/*
 * Manages the demon-only Evil Third Eye progression on the server. request raises a player one
 * form when 1000 power is stored, or powers down to form 0. beginOverload starts a 60-second timer
 * once the final form reaches full power, and the tick handler counts that timer down and then
 * ejects the eye. State lives in V090Data, and changes go through commit, which saves, refreshes
 * size and syncs the client; death only saves. Ejection drops the eye item, disables the eye,
 * resets form and power, and blocks transforming for ten minutes.
 */
package com.dramenix.noeabosses;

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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class EvilEyeTransformService {
    /**
     * Counted at 20 ticks per second: 60 seconds is 1200 ticks, and the 10-minute lockout is 12000
     * ticks.
     */
    public static final long OVERLOAD_TICKS = 60L * 20L;
    public static final long LOCKOUT_TICKS = 10L * 60L * 20L;

    public static void request(ServerPlayer player, boolean powerUp) {
        V090Data data = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        long now = now(player);
        // The lockout is checked first, so a locked player sees the remaining time even when other
        // checks would also fail.
        if (now < data.demonEvilEyeLockoutEnd) {
            deny(player, "The Evil Third Eye is still rejected for "
                + seconds(data.demonEvilEyeLockoutEnd - now) + " seconds.");
            return;
        }
        // The race match ignores case, and the player's eye flag must be set before any other
        // action check applies.
        if (stats == null || !"demon".equalsIgnoreCase(stats.getCharacter().getRace())
            || !data.demonEvilEye || !eligible(player, stats, data)) {
            deny(player, "The Evil Third Eye cannot transform during this action or form.");
            return;
        }
        if (powerUp) {
            // Form 3 cannot go higher; from there the only path forward is beginOverload.
            if (data.demonEvilEyeForm >= EvilEyeScale.MAX_FORM) {
                deny(player, "The final Eye form is committed. At 1000 power your body will overload.");
                return;
            }
            if (data.demonEvilEyePower < EvilEyeScale.MAX_POWER) {
                deny(player, "The Evil Third Eye needs 1000 stored power before transforming.");
                return;
            }
            // Stored power is spent entirely, so every step up needs a fresh 1000.
            data.demonEvilEyeForm++;
            data.demonEvilEyePower = 0;
            commit(player, data);
            player.m_213846_(Component.m_237110_(
                    "message.noeabosses.evil_eye.transformed", data.demonEvilEyeForm,
                    EvilEyeScale.scaleForForm(data.demonEvilEyeForm))
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            // The particle count grows with form: form 1 gives 115 particles and form 3 gives 185.
            burst(player, 80 + data.demonEvilEyeForm * 35);
        } else {
            // Form 3 cannot be left by choice; in this class only ejection or death resets it.
            if (data.demonEvilEyeForm == EvilEyeScale.MAX_FORM) {
                deny(player, "The final Eye form cannot power down. You pushed your body too far.");
                return;
            }
            // At base form this returns silently, with no message and no sync.
            if (data.demonEvilEyeForm == 0) return;
            // Powering down drops straight to form 0 from any lower form and discards stored
            // power.
            data.demonEvilEyeForm = 0;
            data.demonEvilEyePower = 0;
            commit(player, data);
            player.m_213846_(Component.m_237115_(
                    "message.noeabosses.evil_eye.powered_down")
                .m_130940_(ChatFormatting.YELLOW));
        }
    }

    public static void beginOverload(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        // This requires the eye, form 3, full power, and no overload already running. A positive
        // end time marks a running overload, so repeated calls never extend the timer.
        if (!data.demonEvilEye || data.demonEvilEyeForm != EvilEyeScale.MAX_FORM
            || data.demonEvilEyePower < EvilEyeScale.MAX_POWER
            || data.demonEvilEyeOverloadEnd > 0L) return;
        data.demonEvilEyeOverloadEnd = now(player) + OVERLOAD_TICKS;
        commit(player, data);
        player.m_213846_(Component.m_237115_(
                "message.noeabosses.evil_eye.overload_started")
            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_,
            SoundSource.PLAYERS, 2.0f, 0.55f);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Skips client-side levels and non-server players, so the timer runs only once, on the
        // server.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
            || !(event.player instanceof ServerPlayer player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        // An end time of 0 means no overload is running.
        if (data.demonEvilEyeOverloadEnd <= 0L) return;
        long remaining = data.demonEvilEyeOverloadEnd - now(player);
        // Countdown messages appear at 30, 10, 5, 3, 2 and 1 seconds left, and only on those exact
        // tick values.
        if (remaining <= 0L) eject(player, data);
        else if (remaining == 600L || remaining == 200L || remaining == 100L
            || remaining == 60L || remaining == 40L || remaining == 20L) {
            player.m_213846_(Component.m_237110_(
                    "message.noeabosses.evil_eye.overload_countdown", seconds(remaining))
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
    }

    private static void eject(ServerPlayer player, V090Data data) {
        data.demonEvilEyeForm = 0;
        data.demonEvilEyePower = 0;
        data.demonEvilEyeOverloadEnd = 0L;
        // The lockout is measured on the same clock as the overload, so request rejects the player
        // for 12000 ticks from now.
        data.demonEvilEyeLockoutEnd = now(player) + LOCKOUT_TICKS;
        data.demonEvilEye = false;
        commit(player, data);
        player.m_213846_(Component.m_237115_(
                "message.noeabosses.evil_eye.overload")
            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS,
            4.0f, 0.55f);
        level.m_8767_(ParticleTypes.f_123812_, player.m_20185_(), player.m_20186_() + 1.0,
            player.m_20189_(), 4, 1.0, 1.5, 1.0, 0.0);
        level.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0,
            player.m_20189_(), 260, 2.5, 3.5, 2.5, 0.12);
        ItemEntity eye = player.m_5552_(new ItemStack((ItemLike) WaifuItems.EVIL_THIRD_EYE.get()), 1.0f);
        if (eye != null) {
            eye.m_32061_();
            // The dropped eye is thrown along the player's look direction scaled by 0.32, plus
            // 0.34 upward.
            eye.m_20256_(player.m_20154_().m_82490_(0.32).m_82520_(0.0, 0.34, 0.0));
        }
        // The player is left at 5% of maximum health, but never below 1.
        player.m_21153_(Math.max(1.0f, player.m_21233_() * 0.05f));
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            stats.getResources().setCurrentEnergy(0.0f);
            stats.getResources().setCurrentStamina(0.0f);
        });
        // Resources are synced again because commit ran before energy and stamina were zeroed.
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        // There is nothing to reset when both values are zero. The lockout and the eye flag
        // survive death either way.
        if (data.demonEvilEyeForm == 0 && data.demonEvilEyePower == 0) return;
        data.demonEvilEyeForm = 0;
        data.demonEvilEyePower = 0;
        data.demonEvilEyeOverloadEnd = 0L;
        // This saves without commit, so there is no size refresh or client sync here.
        V090Data.save(player, data);
    }

    private static boolean eligible(ServerPlayer player, StatsData stats, V090Data data) {
        // Every condition must hold: the player is alive and not in any fusion, absorption
        // (activeAbsorption below zero), close-range or fly clash commitment, or busy sparring
        // state.
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_()
            && !player.m_20159_() && !MasterFusionService.isActive(player)
            && data.activeAbsorption < 0
            && !CloseRangeCombatService.isCommitted(player)
            && !FlyClashService.isCommitted(player)
            && !SparringMatchService.isPlayerBusyForFeature(player.m_20148_());
    }

    private static void commit(ServerPlayer player, V090Data data) {
        // Data is saved before the size refresh and both syncs, so those steps read the new form.
        V090Data.save(player, data);
        player.m_6210_();
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        V090Network.sync(player, data);
    }

    private static void burst(ServerPlayer player, int count) {
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS,
            2.0f, 0.65f);
        level.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0,
            player.m_20189_(), count, 1.2, 1.8, 1.2, 0.06);
    }

    private static void deny(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }

    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static long seconds(long ticks) {
        // Rounds up: 21 ticks give 2 seconds and 20 give 1, while negative input gives 0.
        return Math.max(0L, (ticks + 19L) / 20L);
    }

    private EvilEyeTransformService() {
    }
}
