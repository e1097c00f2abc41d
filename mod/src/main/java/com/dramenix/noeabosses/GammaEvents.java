/*
 * Runs the Gamma 150% overdrive rules on the server for each unlocked player. Every 15 ticks it
 * gives the customizer item to unlocked players who lack one. Every fourth tick it checks the
 * active form. The first time gamma150 is seen, it stamps a start time. Staying in the form for
 * MAX_150_MS ends in an explosion, the player's death and a cooldown. Leaving the form early also
 * starts the cooldown, and entering it during the cooldown is cancelled at once. Each state change
 * is saved to GammaData and synced before the method returns. Times are wall-clock milliseconds,
 * not ticks.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GammaEvents {
    /**
     * Also read by GammaData migration as the legacy marker that Gamma was unlocked.
     */
    public static final String TAG_COMPLETE = "noeabosses.gamma.complete";
    /**
     * 300,000 ms is five minutes in the 150% form.
     */
    public static final long MAX_150_MS = 300_000L;
    /**
     * 420,000 ms is the seven-minute cooldown.
     */
    public static final long COOLDOWN_MS = 420_000L;

    private GammaEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase and only server players, so the logic runs once per tick
        // where saves and packets are valid.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (player.f_19797_ % 15 == 0) {
            ensureCustomizer(player);
        }
        // only run the form checks every fourth tick
        if ((player.f_19797_ & 3) != 0) {
            return;
        }

        GammaData data = GammaData.getOrMigrate(player);
        if (!data.gammaUnlocked) {
            return;
        }

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null) {
            return;
        }

        Character character = stats.getCharacter();
        // The form stays empty unless the group is androidforms with a Gamma variant, so any other
        // form falls through to the power-down branch below.
        String form = isGamma(character) ? character.getActiveForm() : "";
        long now = System.currentTimeMillis();

        // An expired cooldown is reset to 0 once and synced, so clients see that it has ended.
        if (data.gamma150CooldownEnd > 0 && data.gamma150CooldownEnd <= now) {
            data.gamma150CooldownEnd = 0;
            GammaData.save(player, data);
            GammaNetwork.sync(player, data, false);
        }

        if ("gamma150".equals(form)) {
            // Entering the form during cooldown strips it at once and refreshes the client's
            // stats.
            if (data.gamma150CooldownEnd > now) {
                clearActive(character, player);
                syncStats(player);
                return;
            }

            // The first tick seen in the form only records the start; since checks run every
            // fourth tick, timing can lag by up to 4 ticks.
            if (data.gamma150StartTime == 0L) {
                data.gamma150StartTime = now;
                GammaData.save(player, data);
                GammaNetwork.sync(player, data, false);
                WaifuWishEvents.message(player, "GAMMA 150% OVERDRIVE: five-minute safety limit engaged.");
                return;
            }

            // For example, a start of 1,000,000 and a now of 1,300,000 gives 300,000 elapsed,
            // which meets the limit, so the cooldown ends at 1,720,000.
            if (now - data.gamma150StartTime >= MAX_150_MS) {
                // State is saved and the form is cleared before the explosion and kill, so the
                // cooldown is already stored when the player dies.
                data.gamma150StartTime = 0L;
                data.gamma150CooldownEnd = now + COOLDOWN_MS;
                GammaData.save(player, data);
                GammaNetwork.sync(player, data, false);
                clearActive(character, player);
                syncStats(player);
                // A power-5 explosion centred on the player, with MOB interaction.
                player.m_9236_().m_254849_(
                        player,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        5.0F,
                        Level.ExplosionInteraction.MOB
                );
                player.m_6074_();
                return;
            }
            return;
        }

        // A running timer combined with a non-150% form means the player left early, which still
        // starts the full cooldown.
        if (data.gamma150StartTime > 0L) {
            data.gamma150StartTime = 0L;
            data.gamma150CooldownEnd = now + COOLDOWN_MS;
            GammaData.save(player, data);
            GammaNetwork.sync(player, data, false);
            WaifuWishEvents.message(player, "Gamma 150% powered down. Core cooling for 7 minutes.");
        }
    }

    /**
     * Ids are normalized, so "ns:AndroidForms" and "androidforms" match the same group.
     */
    public static boolean isGamma(Character character) {
        if (character == null) {
            return false;
        }
        String group = normalizeId(character.getActiveFormGroup());
        String form = normalizeId(character.getActiveForm());
        return "androidforms".equals(group)
                && ("gamma".equals(form) || "gamma120".equals(form) || "gamma150".equals(form));
    }

    public static boolean isGamma(StatsData stats) {
        return stats != null && isGamma(stats.getCharacter());
    }

    /**
     * Lowercases, trims and keeps the text after the last ':' or '.', so " a.b:Gamma120 " becomes
     * "gamma120"; null becomes "".
     */
    private static String normalizeId(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        int separator = Math.max(normalized.lastIndexOf(':'), normalized.lastIndexOf('.'));
        return separator >= 0 ? normalized.substring(separator + 1) : normalized;
    }

    private static void ensureCustomizer(ServerPlayer player) {
        GammaData data = GammaData.getOrMigrate(player);
        if (!data.gammaUnlocked) {
            return;
        }
        Item customizer = WaifuItems.GAMMA_CUSTOMIZER.get();
        // A customizer already in the inventory stops a second one from being added.
        if (player.m_150109_().m_36063_(new ItemStack(customizer))) {
            return;
        }
        player.m_150109_().m_36054_(new ItemStack(customizer));
    }

    /**
     * Tries the overload that takes the player, and uses the no-argument version if that throws a
     * RuntimeException.
     */
    private static void clearActive(Character character, ServerPlayer player) {
        try {
            character.clearActiveForm(player);
        } catch (RuntimeException ignored) {
            character.clearActiveForm();
        }
    }

    /**
     * Pushes the full stats to the owner so a cleared form shows on their client.
     */
    private static void syncStats(ServerPlayer player) {
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
