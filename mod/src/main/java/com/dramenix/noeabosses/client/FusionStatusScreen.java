/*
 * Shows the local player's fusion data from V090ClientState.local() as a table of eleven
 * label/value rows, and offers two buttons that each send one V090Network request with a fresh
 * sequence number and then call m_7379_. initPanel creates the buttons and then calls
 * updateWidgets, which m_86600_ calls again, so split and playerArmBand must be assigned before it
 * first runs. Timers show how many ticks are left until a stored end tick, measured against the
 * current world game time.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Network;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

/** Compact fusion state, timers, safe unfuse, and unified-form availability. */
public final class FusionStatusScreen extends FittedScreen {
    private Button split;
    private Button playerArmBand;

    public FusionStatusScreen() {
        super(Component.m_237113_("Fusion Status"), 440, 354);
    }

    public static void open() { Minecraft.m_91087_().m_91152_(new FusionStatusScreen()); }

    @Override
    protected void initPanel() {
        playerArmBand = m_142416_(NoeaUi.button(16, 274, 408, 22, "Arm Band: Fuse With Aimed Player", 0xFFED91CF, () -> {
            // The target is the entity id of a player in the current entity hit result, or -1 when
            // the hit result is not an entity or the entity is not a player.
            int target = f_96541_.f_91077_ instanceof EntityHitResult entity
                && entity.m_82443_() instanceof Player partner ? partner.m_19879_() : -1;
            V090Network.request(V090Action.FUSION_PLAYER_ARM_BAND_START, target, 0, V090ClientState.nextSequence());
            m_7379_();
        }));
        split = m_142416_(NoeaUi.button(16, 306, 276, 24, "Safe Unfuse", 0xFFED91CF, () -> {
            // Safe split names no partner, so it sends -1 as the target.
            V090Network.request(V090Action.FUSION_SAFE_SPLIT, -1, 0, V090ClientState.nextSequence());
            m_7379_();
        }));
        m_142416_(NoeaUi.button(302, 306, 122, 24, "Close", 0xFF9BACBF, this::m_7379_));
        updateWidgets();
    }

    @Override public void m_86600_() { updateWidgets(); }

    private void updateWidgets() {
        var data = V090ClientState.local();
        // The label turns to "Dragon Wish Required" for a permanent fusion, and the flag set below
        // is then always false.
        split.m_93666_(Component.m_237113_(data.fusionPermanent ? "Dragon Wish Required" : "Safe Unfuse"));
        // All three conditions must hold: recovery active, safe unfuse offered, and not permanent.
        split.f_93623_ = data.fusionRecovery && data.fusionSafeUnfuse && !data.fusionPermanent;
        // Offered only outside fusion recovery and while f_91074_ is non-null.
        playerArmBand.f_93623_ = !data.fusionRecovery && f_96541_.f_91074_ != null;
    }

    @Override
    protected void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var font = this.f_96547_;
        NoeaUi.panel(graphics, 0, 0, 440, 354, 0xFFED91CF);
        graphics.m_280056_(font, "FUSION / STATUS", 16, 15, 0xFFED91CF, false);
        graphics.m_280056_(font, "Partner, shared forms and safe recovery", 16, 32, 0xFF9BACBF, false);
        var data = V090ClientState.local();
        // Without a world, now is 0, so each timer shows its raw end value instead of a remaining
        // time.
        long now = f_96541_.f_91073_ == null ? 0L : f_96541_.f_91073_.m_46467_();
        String[] labels = {
            "Method", "Partner", "Partner forms", "State", "Consent", "Remaining",
            "Cooldown", "Ability", "Ability cooldown", "Safe unfuse", "Unified forms"
        };
        // Index-matched with labels; the loop runs over labels.length, so both arrays must keep
        // the same eleven entries.
        String[] values = {
            label(data.fusionMethod.isEmpty() ? data.activeFusionType : data.fusionMethod),
            data.fusionPartnerName.isEmpty() ? label(data.activeFusionMaster) : data.fusionPartnerName,
            data.fusionPartnerForms,
            data.fusionState.isEmpty() ? (data.fusionRecovery ? "ACTIVE" : "NONE") : data.fusionState,
            data.fusionConsentState.isEmpty() ? "Not pending" : data.fusionConsentState,
            data.fusionPermanent ? "Permanent" : clock(Math.max(0L, data.activeFusionEnd - now)),
            clock(Math.max(0L, data.fusionCooldownEnd - now)),
            V090KeyMappings.FUSION_ABILITY.m_90863_().getString() + " / " + data.fusionAbilityName,
            clock(Math.max(0L, data.fusionTechniqueCooldownEnd - now)),
            data.fusionSafeUnfuse ? "Available" : "Unavailable",
            data.fusionAvailableRaces.replace(",", " + ")
        };
        for (int i = 0; i < labels.length; i++) {
            // Rows are 17 pixels apart from y=55, so the last row (i=10) sits at 225, above the
            // validation line at 250.
            int y = 55 + i * 17;
            if ((i & 1) == 0) graphics.m_280509_(12, y - 3, 428, y + 12, 0xFF1C2536);
            // Null or blank values display as "None".
            String value = values[i] == null || values[i].isBlank() ? "None" : values[i];
            graphics.m_280056_(font, labels[i], 20, y, 0xFF9BACBF, false);
            graphics.m_280056_(font, font.m_92834_(value, 268), 148, y, 0xFFEDF3FA, false);
            // The full value appears as a tooltip only when it is wider than the 268-pixel column
            // and the mouse is inside that row's band.
            if (font.m_92895_(value) > 268 && mouseX >= 148 && mouseX < 420 && mouseY >= y - 3 && mouseY < y + 12) {
                graphics.m_280557_(font, Component.m_237113_(value), mouseX, mouseY);
            }
        }
        if (!data.fusionValidationError.isEmpty()) {
            graphics.m_280056_(font, font.m_92834_("Last result: " + data.fusionValidationError, 404), 18, 250, 0xFFFF9696, false);
        }
    }

    private static String clock(long ticks) {
        // Rounds partial seconds up: 41 ticks gives 2 + 1 = 3 seconds, "0:03"; 1200 ticks gives
        // exactly "1:00".
        long seconds = ticks / 20L + (ticks % 20L == 0L ? 0 : 1);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private static String label(String value) {
        if (value == null || value.isBlank()) return "None";
        // Underscores and hyphens become spaces and only the first character is capitalized, so
        // "metamoran_dance" becomes "Metamoran dance". The blank check above keeps charAt(0) from
        // running on an empty string.
        String plain = value.replace('_', ' ').replace('-', ' ');
        return Character.toUpperCase(plain.charAt(0)) + plain.substring(1);
    }
}
