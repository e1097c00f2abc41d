/*
 * Prints a read-only report of a player's training point balance, passive gain and TP multipliers
 * to the command source. It returns 1 when stats exist and 0 otherwise. The passive estimate
 * multiplies the boosted PASSIVE gain by the realistic-progression factor, or by 1 when that mode
 * is off.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.stats.StatsData;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TrainingPointDiagnostics {
    public static int report(CommandSourceStack source, ServerPlayer player) {
        StatsData stats = BodySwapService.stats(player);
        if (stats == null) return 0;

        GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
        int base = gameplay.getPassiveTpGain();
        int passive = stats.applyTpBoosts(TpSource.PASSIVE, base);
        boolean realism = RealisticProgression.enabled(player.f_8924_);
        // With realism on, the factor is the TP multiplier times the race multiplier for the
        // player's race under the REALISM_STORY setting.
        double mode = realism
                ? RealisticProgression.tpMultiplier()
                * RealisticProgression.raceTpMultiplier(stats.getCharacter().getRaceName(), (boolean) V1Config.value(V1Config.REALISM_STORY))
                : 1.0D;
        // The 30-minute estimate uses 360 passive gains, which is 1800 seconds over the 5-second
        // interval; for example, passive 10 at factor 1.5 gives 5400.
        String[] lines = {
                "TP check for " + player.m_36316_().getName() + ": balance=" + n(stats.getResources().getTrainingPoints())
                        + ", party=" + stats.getPlayerQuestData().isInParty() + ", realistic progression=" + realism,
                "Passive: base=" + base + " every 5 seconds; after PASSIVE boosts=" + passive
                        + "; Noea mode factor=" + n(mode)
                        + "; estimated own TP/30 min=" + n(passive * mode * 360.0D),
                "Enabled PASSIVE bonuses: " + gameplay.getTpGainBoosts(TpSource.PASSIVE),
                "Factors: global=" + n(stats.getTpGlobalMultiplier())
                        + ", class=" + n(stats.getTpClassMultiplier())
                        + ", racial=" + n(stats.getTpFrostDemonMultiplier())
                        + ", gravity=" + n(stats.getTpGravityMultiplier())
                        + ", weights=" + n(stats.getTpWeightBellMultiplier()),
                "Factors: potion=" + n(stats.getTpPotionEffectMultiplier())
                        + ", mutant=" + n(stats.getMutantTpMultiplier())
                        + ", HTC=" + n(stats.getTpHTCMultiplier())
                        + ", stat-cost progression=" + n(stats.getProgressionTpGainMultiplier()),
                "Estimate assumes stable bonuses and 20 TPS; excludes shared rewards and other addons. Nothing changed."
        };
        // Each line is sent as its own message, and nothing in the player's data is changed.
        for (String line : lines) source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Formats to two decimals with the root locale, so the decimal separator is a dot whatever the
     * server's locale.
     */
    private static String n(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private TrainingPointDiagnostics() {}
}
