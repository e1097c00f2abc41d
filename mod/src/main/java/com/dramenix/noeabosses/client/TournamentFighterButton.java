/*
 * Draws a clickable fighter tile for a tournament selector: a border colored by team, hover or
 * branch, a slot sprite, a portrait image or fallback renderer, an optional name strip, a numbered
 * selection badge, a team tag, and a grey overlay when f_93623_ is false. Team and selection
 * number are read from their suppliers on each draw, so the tile follows outside state without
 * being rebuilt. Pressing only runs the stored callback.
 */
package com.dramenix.noeabosses.client;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class TournamentFighterButton extends AbstractButton {
    /**
     * Fallback drawing callback, used only when the entry's icon is unavailable; it gets the inner
     * area inset by two pixels and kept above the label strip.
     */
    @FunctionalInterface public interface Portrait { void render(GuiGraphics graphics, int x, int y, int width, int height); }
    /**
     * Indexed by team with wraparound, so team 9 takes index 1, 0xFF55A7FF.
     */
    private static final int[] TEAM_COLORS = {0xFFFF5C5C, 0xFF55A7FF, 0xFF63E06D, 0xFFFFCF55, 0xFFD06CFF, 0xFFFF8E45, 0xFF56E0D2, 0xFFFF79B6};
    private final TournamentFighterCatalog.Entry entry;
    private final Runnable press;
    private final IntSupplier selectedTeam;
    private final IntSupplier selectionNumber;
    private final boolean showTeamBadge;
    private final boolean showLabel;
    /**
     * Set after construction; while null with no icon, the missing-slot sprites are drawn.
     */
    private Portrait modelPortrait;

    public void setModelPortrait(Portrait portrait) { this.modelPortrait = portrait; }

    public TournamentFighterButton(int x, int y, int width, int height, Component message,
                                   TournamentFighterCatalog.Entry entry, Runnable press, IntSupplier selectedTeam) {
        this(x, y, width, height, message, entry, press, selectedTeam, true);
    }

    public TournamentFighterButton(int x, int y, int width, int height, Component message,
                                   TournamentFighterCatalog.Entry entry, Runnable press, IntSupplier selectedTeam,
                                   boolean showTeamBadge) {
        // A selection number of -1 means no number badge; the label strip stays enabled.
        this(x, y, width, height, message, entry, press, selectedTeam, () -> -1, showTeamBadge, true);
    }

    public TournamentFighterButton(int x, int y, int width, int height, Component message,
                                   TournamentFighterCatalog.Entry entry, Runnable press, IntSupplier selectedTeam,
                                   IntSupplier selectionNumber, boolean showTeamBadge, boolean showLabel) {
        super(x, y, width, height, message);
        this.entry = entry;
        this.press = press;
        this.selectedTeam = selectedTeam;
        this.selectionNumber = selectionNumber;
        this.showTeamBadge = showTeamBadge;
        this.showLabel = showLabel;
    }

    public TournamentFighterCatalog.Entry entry() { return entry; }

    @Override
    public void m_5691_() {
        // The callback runs only while f_93623_ is true; when it is false, rendering also ends
        // with a grey overlay.
        if (this.f_93623_) this.press.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int team = selectedTeam.getAsInt();
        int selectionSlot = selectionNumber.getAsInt();
        // A non-negative team wins; otherwise m_198029_() picks a light color over the branch
        // color.
        int border = team >= 0 ? TEAM_COLORS[Math.floorMod(team, TEAM_COLORS.length)]
                : this.m_198029_() ? 0xFFE8F2FF : branchColor(entry.branch());
        g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
        boolean hasPortrait = TournamentSelectorSprites.isAvailable(entry.icon());
        // Either a team or a positive selection number counts as selected.
        boolean selected = team >= 0 || selectionSlot > 0;
        // Missing-slot sprites appear only when there is neither an icon nor a model portrait.
        TournamentSelectorSprites.blitScaled(g, !hasPortrait && modelPortrait == null
                        ? selected ? TournamentSelectorSprites.SELECTION_SLOT_MISSING : TournamentSelectorSprites.CHARACTER_SLOT_MISSING
                        : selected ? TournamentSelectorSprites.SELECTION_SLOT
                        : TournamentSelectorSprites.UNSELECTED_SLOT,
                this.m_252754_() + 1, this.m_252907_() + 1, this.f_93618_ - 2, this.f_93619_ - 2, 71, 94);
        // Strip height is a quarter of the height clamped to 9..11: 40 gives 10, 24 gives 9, 60
        // gives 11. Tiles narrower than 26 or shorter than 24 get no strip.
        int labelHeight = showLabel && this.f_93618_ >= 26 && this.f_93619_ >= 24 ? Math.min(11, Math.max(9, this.f_93619_ / 4)) : 0;
        // The portrait area shrinks by labelHeight so the strip does not cover it.
        if (hasPortrait) {
            TournamentSelectorSprites.blitPortrait(g, entry.icon(), this.m_252754_() + 1, this.m_252907_() + 1,
                    this.f_93618_ - 2, this.f_93619_ - labelHeight - 2);
        } else if (modelPortrait != null) {
            modelPortrait.render(g, this.m_252754_() + 2, this.m_252907_() + 2, this.f_93618_ - 4, this.f_93619_ - labelHeight - 4);
        }
        if (labelHeight > 0) {
            int labelY = this.m_252907_() + this.f_93619_ - labelHeight;
            g.m_280509_(this.m_252754_() + 2, labelY, this.m_252754_() + this.f_93618_ - 2,
                    this.m_252907_() + this.f_93619_ - 2, 0xD9000000);
            // At most a fifth of the width in characters, never under 5: width 40 allows 8.
            String label = compact(this.m_6035_().getString(), Math.max(5, this.f_93618_ / 5));
            g.m_280137_(Minecraft.m_91087_().f_91062_, label, this.m_252754_() + this.f_93618_ / 2, labelY + 1, 0xFFFFFFFF);
        }
        // Number badges are drawn only for slots 1 to 20 on tiles at least 18 pixels each way.
        if (selectionSlot > 0 && selectionSlot <= 20 && this.f_93618_ >= 18 && this.f_93619_ >= 18) {
            // Half the smaller side, capped at 18: a 30 by 50 tile gives 15.
            int badgeSize = Math.min(18, Math.min(this.f_93618_ / 2, this.f_93619_ / 2));
            TournamentSelectorSprites.blitScaled(g, TournamentSelectorSprites.selectedBadge(selectionSlot),
                    this.m_252754_() + 1, this.m_252907_() + 1, badgeSize, badgeSize, 36, 35);
        }
        if (showTeamBadge && team >= 0) {
            // Teams are zero-based but shown one-based, so team 0 reads T1.
            String badge = "T" + (team + 1);
            // The tag starts 16 pixels from the right edge, but no less than 2 from the left edge
            // on narrow tiles.
            int badgeX = this.m_252754_() + Math.max(2, this.f_93618_ - 16);
            g.m_280509_(badgeX, this.m_252907_() + 2, this.m_252754_() + this.f_93618_ - 2, this.m_252907_() + 12, border);
            g.m_280056_(Minecraft.m_91087_().f_91062_, badge, badgeX + 1, this.m_252907_() + 3, 0xFF101010, false);
        }
        // Drawn last so the overlay darkens everything above.
        if (!this.f_93623_) {
            g.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_ - 1,
                    this.m_252907_() + this.f_93619_ - 1, 0xA0606060);
        }
    }

    /**
     * Branches not listed fall to the green default.
     */
    private static int branchColor(TournamentFighterCatalog.Branch branch) {
        return switch (branch) {
            case FORM -> 0xFFFFD85A;
            case FUSION_ABOVE -> 0xFF61C8FF;
            case FUSION_BELOW -> 0xFFC879FF;
            case BONUS_SKIN -> 0xFFFFA44A;
            default -> 0xFF2D7D3C;
        };
    }

    private static String compact(String value, int maxLength) {
        // Null or blank names show Fighter; longer names keep maxLength minus 2 characters plus
        // two dots, so Champion Fighter at 8 becomes Champi...
        if (value == null || value.isBlank()) return "Fighter";
        return value.length() <= maxLength ? value : value.substring(0, Math.max(1, maxLength - 2)) + "..";
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narration adds nothing beyond what m_168802_ writes.
        this.m_168802_(output);
    }
}
