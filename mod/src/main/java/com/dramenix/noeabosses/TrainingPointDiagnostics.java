/*
 * Prints a player's training-point balance and the factors that shape passive gain, as six chat
 * lines to the command source, and writes nothing back. It reads the player's stats, the server
 * gameplay config and the realistic-progression settings, then estimates thirty minutes of passive
 * income from them.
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

/** Read-only training-point diagnostics; changes no resource state. */
public final class TrainingPointDiagnostics {
    public static int report(CommandSourceStack source, ServerPlayer player) {
        StatsData stats = BodySwapService.stats(player);
        // A player without stats yields 0 and no message.
        if (stats == null) return 0;
        GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
        int base = gameplay.getPassiveTpGain();
        int passive = stats.applyTpBoosts(TpSource.PASSIVE, base);
        boolean realism = RealisticProgression.enabled(player.f_8924_);
        // With realistic progression off the factor is 1. When it is on, the factor is the realism
        // TP multiplier times the race multiplier for the player's race and the REALISM_STORY
        // setting.
        double mode = realism
                ? RealisticProgression.tpMultiplier() * RealisticProgression.raceTpMultiplier(
                        stats.getCharacter().getRaceName(),
                        V1Config.value(V1Config.REALISM_STORY))
                : 1.0;
        // Thirty minutes holds 360 five-second passive grants, so 4 TP after boosts with a mode
        // factor of 1.5 estimates 4 × 1.5 × 360 = 2160.
        String[] lines = {
                "TP check for " + player.m_36316_().getName()
                        + ": balance=" + formatValue(stats.getResources().getTrainingPointsExact())
                        + ", party=" + stats.getPlayerQuestData().isInParty() + ", realistic progression=" + realism,
                "Passive: base=" + base + " every 5 seconds; after PASSIVE boosts=" + passive
                        + "; Noea mode factor=" + formatValue(mode)
                        + "; estimated own TP/30 min=" + formatValue(passive * mode * 360.0),
                "Enabled PASSIVE bonuses: " + gameplay.getTpGainBoosts(TpSource.PASSIVE),
                "Factors: global=" + formatValue(stats.getTpGlobalMultiplier())
                        + ", class=" + formatValue(stats.getTpClassMultiplier())
                        + ", racial=" + formatValue(stats.getTpFrostDemonMultiplier())
                        + ", gravity=" + formatValue(stats.getTpGravityMultiplier())
                        + ", weights=" + formatValue(stats.getTpWeightBellMultiplier()),
                "Factors: potion=" + formatValue(stats.getTpPotionEffectMultiplier())
                        + ", mutant=" + formatValue(stats.getMutantTpMultiplier())
                        + ", HTC=" + formatValue(stats.getTpHTCMultiplier())
                        + ", stat-cost progression=" + formatValue(stats.getProgressionTpGainMultiplier()),
                "Estimate assumes stable bonuses and 20 TPS; excludes shared rewards and other addons. Nothing changed."
        };
        for (String line : lines) source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    private static String formatValue(double value) {
        // Root locale keeps a dot as the decimal separator on any server, and two decimals show
        // 1.5 as 1.50.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private TrainingPointDiagnostics() {}
}
