/*
 * Runs the server side of the Evil Third Eye transform cycle. request moves a Glind player up one
 * form once 1000 power is stored, or drops them back to form 0. beginOverload starts a timed
 * countdown from the committed form 3, and the per-tick handler counts it down and ejects the eye
 * when it runs out. All state lives in the player's V090Data record, read with getOrMigrate and
 * written back through commit, which saves it and sends sync packets to the client. Every entry
 * point first checks V090Data.writable and EyeCoexistence.writableSelection and returns with no
 * change if either fails, so a malformed pause record blocks all writes.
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
     * Overload window of 60 seconds at 20 ticks per second, which is 1200 ticks; EyeCoexistence
     * also uses it as the cap when it resumes a paused overload.
     */
    public static final long OVERLOAD_TICKS = 60L * 20L;
    /**
     * Rejection lockout after an ejection: 10 minutes, or 12000 ticks, measured on the same clock
     * that now returns.
     */
    public static final long LOCKOUT_TICKS = 10L * 60L * 20L;

    /**
     * The checks run in a fixed order so the player gets the most specific denial: native eye
     * worn, then lockout, then race, install and action eligibility. reconcileSelection runs first
     * so any pause or resume caused by equipping or removing the native eye is applied before the
     * checks read data.
     */
    public static void request(ServerPlayer player, boolean powerUp) {
        if (!V090Data.writable(player) || !EyeCoexistence.writableSelection(player)) return;
        EyeCoexistence.reconcileSelection(player);
        V090Data data = V090Data.getOrMigrate(player);
        if (EyeCoexistence.nativeEquipped(player)) {
            deny(player, "Unequip the native Demon Eye to resume your stored Noea Evil Eye form and power.");
            return;
        }
        // stats may be null when the capability is absent; the null check happens later in the
        // combined eligibility test, after the lockout check.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        long current = now(player);
        // Example: the lockout ends at tick 13000 and now is 12001, so 999 ticks remain and
        // seconds reports 50.
        if (current < data.demonEvilEyeLockoutEnd) {
            deny(player, "The Evil Third Eye is still rejected for " + seconds(data.demonEvilEyeLockoutEnd - current) + " seconds.");
            return;
        }
        if (stats == null || !GlindRace.includes(stats.getCharacter().getRaceName()) || !data.demonEvilEye
                || !eligible(player, stats, data)) {
            deny(player, "The Evil Third Eye cannot transform during this action or form.");
            return;
        }
        if (powerUp) {
            // Form 3 is terminal for powering up; its only exit is the overload started by
            // beginOverload.
            if (data.demonEvilEyeForm >= 3) {
                deny(player, "The final Eye form is committed. At 1000 power your body will overload.");
                return;
            }
            if (data.demonEvilEyePower < 1000) {
                deny(player, "The Evil Third Eye needs 1000 stored power before transforming.");
                return;
            }
            // Each step spends the full 1000 stored power by resetting it to 0, so power must be
            // rebuilt before the next form.
            data.demonEvilEyeForm++;
            data.demonEvilEyePower = 0;
            commit(player, data);
            player.m_213846_(Component.m_237110_("message.noeabosses.evil_eye.transformed", data.demonEvilEyeForm,
                    EvilEyeScale.scaleForForm(data.demonEvilEyeForm)).m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            // The particle count grows with the new form: form 1 gives 115, form 2 gives 150 and
            // form 3 gives 185.
            burst(player, 80 + data.demonEvilEyeForm * 35);
        } else {
            // Powering down is refused at form 3 and silently ignored at form 0. From form 1 or 2
            // it drops straight to form 0 rather than one step.
            if (data.demonEvilEyeForm == 3) {
                deny(player, "The final Eye form cannot power down. You pushed your body too far.");
                return;
            }
            if (data.demonEvilEyeForm == 0) return;
            data.demonEvilEyeForm = 0;
            data.demonEvilEyePower = 0;
            commit(player, data);
            player.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.powered_down").m_130940_(ChatFormatting.YELLOW));
        }
    }

    /**
     * Starts only from form 3 with at least 1000 power, while the Noea eye is active and no
     * overload is running. A nonzero demonEvilEyeOverloadEnd marks a running overload, so repeat
     * calls are ignored. Power is not reset here; it stays until eject clears it.
     */
    public static void beginOverload(ServerPlayer player) {
        if (!V090Data.writable(player) || !EyeCoexistence.writableSelection(player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        if (!EyeCoexistence.noeaActive(player, data) || data.demonEvilEyeForm != 3
                || data.demonEvilEyePower < 1000 || data.demonEvilEyeOverloadEnd > 0L) return;
        // The end is an absolute tick on the server clock, so the window keeps elapsing even on
        // ticks when the player is not processed.
        data.demonEvilEyeOverloadEnd = now(player) + OVERLOAD_TICKS;
        commit(player, data);
        player.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.overload_started")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0f, 0.55f);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase on the logical server, so each player is processed once per
        // tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)
                || !V090Data.writable(player) || !EyeCoexistence.writableSelection(player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        // While the native eye is worn, EyeCoexistence has moved the time left into its pause
        // record and set the end to 0, so the countdown stops here.
        if (!EyeCoexistence.noeaActive(player, data) || data.demonEvilEyeOverloadEnd <= 0L) return;
        // Countdown messages fire only on exact tick counts (30, 10, 5, 3, 2 and 1 seconds), so a
        // skipped tick misses that message. The test remaining <= 0 still ejects on a late tick.
        long remaining = data.demonEvilEyeOverloadEnd - now(player);
        if (remaining <= 0L) eject(player, data);
        else if (remaining == 600L || remaining == 200L || remaining == 100L
                || remaining == 60L || remaining == 40L || remaining == 20L) {
            player.m_213846_(Component.m_237110_("message.noeabosses.evil_eye.overload_countdown", seconds(remaining))
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
    }

    /**
     * Ends the overload. It resets form, power and timer, starts the lockout and uninstalls the
     * eye, then commits before any effects. After that it drops an Evil Third Eye item, cuts
     * health and empties energy and stamina.
     */
    private static void eject(ServerPlayer player, V090Data data) {
        data.demonEvilEyeForm = 0;
        data.demonEvilEyePower = 0;
        data.demonEvilEyeOverloadEnd = 0L;
        data.demonEvilEyeLockoutEnd = now(player) + LOCKOUT_TICKS;
        // Clearing demonEvilEye uninstalls the eye. The dropped item can be installed again, but
        // request refuses to transform until the lockout ends.
        data.demonEvilEye = false;
        commit(player, data);

        player.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.overload")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0f, 0.55f);
        level.m_8767_(ParticleTypes.f_123812_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 4, 1.0, 1.5, 1.0, 0.0);
        level.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 260, 2.5, 3.5, 2.5, 0.12);
        // The returned entity is null-checked before it is adjusted; its velocity is the look
        // vector scaled by 0.32 with 0.34 added upward.
        ItemEntity eye = player.m_5552_(new ItemStack((ItemLike) WaifuItems.EVIL_THIRD_EYE.get()), 1.0f);
        if (eye != null) {
            eye.m_32061_();
            eye.m_20256_(player.m_20154_().m_82490_(0.32).m_82520_(0.0, 0.34, 0.0));
        }
        // Health becomes 5% of the maximum and never less than 1.0: a maximum of 20 gives 1.0, and
        // 100 gives 5.0.
        player.m_21153_(Math.max(1.0f, player.m_21233_() * 0.05f));
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(capability -> {
            StatsData stats = (StatsData) capability;
            stats.getResources().setCurrentEnergy(0.0f);
            stats.getResources().setCurrentStamina(0.0f);
        });
        // Energy and stamina change after commit has already sent its resource sync, so a second
        // sync is needed for the client to see them empty.
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !V090Data.writable(player) || !EyeCoexistence.writableSelection(player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        if (EyeCoexistence.noeaActive(player, data)
                && (data.demonEvilEyeForm != 0 || data.demonEvilEyePower != 0)) {
            data.demonEvilEyeForm = 0;
            data.demonEvilEyePower = 0;
            data.demonEvilEyeOverloadEnd = 0L;
            V090Data.save(player, data);
        }
    }

    /**
     * Requires the player-state checks on player to pass, no master fusion, a negative
     * activeAbsorption, and no commitment to close-range combat, a fly clash or a sparring match.
     */
    private static boolean eligible(ServerPlayer player, StatsData stats, V090Data data) {
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_() && !player.m_20159_()
                && !MasterFusionService.isActive(player)
                && data.activeAbsorption < 0
                && !CloseRangeCombatService.isCommitted(player) && !FlyClashService.isCommitted(player)
                && !SparringMatchService.isPlayerBusyForFeature(player.m_20148_());
    }

    /**
     * Every state change in this class except death goes through here, so the saved record and the
     * client's copy move together.
     */
    private static void commit(ServerPlayer player, V090Data data) {
        V090Data.save(player, data);
        player.m_6210_();
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        V090Network.sync(player, data);
    }

    private static void burst(ServerPlayer player, int count) {
        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 0.65f);
        level.m_8767_(ParticleTypes.f_123799_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), count, 1.2, 1.8, 1.2, 0.06);
    }

    private static void deny(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }

    /**
     * Every deadline in this class and in the pause record uses this one server-level clock, so
     * the values stay comparable whichever level the player is in.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Rounds ticks up to whole seconds and clamps negative values to 0: 1 tick gives 1, 20 gives 1
     * and 21 gives 2.
     */
    private static long seconds(long ticks) {
        return Math.max(0L, (ticks + 19L) / 20L);
    }

    private EvilEyeTransformService() {
    }
}
