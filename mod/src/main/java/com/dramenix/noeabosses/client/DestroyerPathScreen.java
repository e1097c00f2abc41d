/*
 * Builds a scaled panel that shows the client's cached destroyer-path state and offers buttons
 * that depend on rank. m_7856_ lays the buttons out from one V095ClientDestroyerState snapshot,
 * and m_88315_ draws text, bars and trial cells from a fresh snapshot each frame. Each click sends
 * a DestroyerAction, the current source entity id and a new sequence number through V095Network.
 * Layout uses virtual units, the screen size divided by uiScale, and rendering and both mouse
 * overrides divide by the same factor so drawing and hit-testing match the layout.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DestroyerAction;
import com.dramenix.noeabosses.DestroyerRank;
import com.dramenix.noeabosses.DestroyerTrial;
import com.dramenix.noeabosses.V095Network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class DestroyerPathScreen extends Screen {
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 374;
    private float uiScale = 1.0F;
    private int virtualWidth;
    private int virtualHeight;

    public DestroyerPathScreen() {
        super(Component.m_237113_("God of Destruction Path"));
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Takes the smaller of the two fits, with 8 units of margin on each side, capped at 1 so
        // the panel never enlarges and floored at 0.2. With f_96543_ 316 and f_96544_ 200 it is
        // min(300/380, 184/374) ≈ 0.492, which gives a virtual width of about 642.
        uiScale = Math.max(0.2F, Math.min(1.0F, Math.min(
                (f_96543_ - 16) / (float) PANEL_WIDTH,
                (f_96544_ - 16) / (float) PANEL_HEIGHT)));
        virtualWidth = (int) (f_96543_ / uiScale);
        virtualHeight = (int) (f_96544_ / uiScale);
        // Button labels (cooldown seconds, ON/OFF states, next trial) are fixed from this snapshot
        // when this method runs.
        var state = V095ClientDestroyerState.current();
        int w = Math.min(PANEL_WIDTH, virtualWidth - 24);
        int x = (virtualWidth - w) / 2;
        int y = panelTop();
        // Rows hold two half-width buttons with a 12-unit gap, or one button of half*2+12. With w
        // 380, half is 172: the left button spans x+12 to x+184, the right one x+196 to x+368, and
        // a full-width one is 356 wide.
        int half = (w - 36) / 2;
        int right = x + 24 + half;
        int actionY = y + 205;
        var rank = state.rank();
        // Rows step by 24 from actionY, which is y+205. The longest branch, the final else,
        // reaches actionY+72, still above the grab button at y+301 and Close at y+339.
        if (rank == DestroyerRank.NONE) {
            addAction(x + 12, actionY, half * 2 + 12, "Begin Candidacy", DestroyerAction.BEGIN_CANDIDACY);
        } else if (rank == DestroyerRank.CANDIDATE) {
            addAction(x + 12, actionY, half,
                    state.trainingCooldownSeconds() > 0 ? "Train (" + state.trainingCooldownSeconds() + "s)"
                            : "Train with Whis", DestroyerAction.TRAIN_WITH_WHIS);
            addAction(right, actionY, half, nextTrialLabel(state), DestroyerAction.ATTEMPT_NEXT_TRIAL);
            int planet = DestroyerTrial.CONTROL.bit() | DestroyerTrial.JUDGMENT.bit();
            // Apprenticeship appears only when both the CONTROL and JUDGMENT bits are set. If the
            // mask holds only CONTROL, the AND yields just that bit, which does not equal planet.
            if ((state.trialsMask() & planet) == planet)
                addAction(x + 12, actionY + 24, half * 2 + 12, "Accept Apprenticeship",
                        DestroyerAction.ACCEPT_APPRENTICESHIP);
        } else if (rank == DestroyerRank.APPRENTICE) {
            addAction(x + 12, actionY, half,
                    state.trainingCooldownSeconds() > 0 ? "Train (" + state.trainingCooldownSeconds() + "s)"
                            : "Train with Whis", DestroyerAction.TRAIN_WITH_WHIS);
            addAction(right, actionY, half, "Seek Appointment", DestroyerAction.SEEK_APPOINTMENT);
            addAction(x + 12, actionY + 24, half * 2 + 12,
                    "Hakai Aura: " + (state.hakaiActive() ? "ON" : "OFF"), DestroyerAction.TOGGLE_HAKAI);
            addAction(x + 12, actionY + 48, half * 2 + 12, "Resign Divine Office", DestroyerAction.RESIGN);
        } else {
            boolean uniform = localUniformVisible();
            addAction(x + 12, actionY, half, "Uniform Hue -", DestroyerAction.UNIFORM_HUE_PREVIOUS);
            addAction(right, actionY, half, "Uniform Hue +", DestroyerAction.UNIFORM_HUE_NEXT);
            addAction(x + 12, actionY + 24, half * 2 + 12, "Destroyer Uniform: " + (uniform ? "ON" : "OFF"),
                    DestroyerAction.TOGGLE_UNIFORM);
            addAction(x + 12, actionY + 48, half * 2 + 12,
                    "Hakai Aura: " + (state.hakaiActive() ? "ON" : "OFF"), DestroyerAction.TOGGLE_HAKAI);
            addAction(x + 12, actionY + 72, half * 2 + 12, "Resign Divine Office", DestroyerAction.RESIGN);
        }
        if (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER)
            addAction(x + 12, y + 301, half * 2 + 12, "Hakai: Erasure Grab", DestroyerAction.CHANNEL_HAKAI_GRAB);
        m_142416_(NoeaUi.button(x + 12, y + 339, w - 24, 20, "Close", 0xFFBD8BFA, this::m_7379_));
    }

    private void addAction(int x, int y, int width, String label, DestroyerAction action) {
        // The handler reads a fresh snapshot rather than the layout one, so the source entity id
        // is the one current at click time. Each click draws a new sequence number.
        m_142416_(NoeaUi.button(x, y, width, 20, label, 0xFFBD8BFA, () -> {
            var state = V095ClientDestroyerState.current();
            // The grab action runs m_7379_, the same call the Close button makes, before its
            // request is sent.
            if (action == DestroyerAction.CHANNEL_HAKAI_GRAB)
                m_7379_();
            V095Network.requestDestroyer(action, state.sourceEntityId(), V095ClientDestroyerState.nextSequence());
        }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // m_280273_ runs before the push and so is drawn unscaled. Mouse coordinates are then
        // converted to virtual units, so the super call gets positions that match the buttons laid
        // out in m_7856_.
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(uiScale, uiScale, 1.0F);
        mouseX = (int) (mouseX / uiScale);
        mouseY = (int) (mouseY / uiScale);
        var state = V095ClientDestroyerState.current();
        int w = Math.min(PANEL_WIDTH, virtualWidth - 24);
        int x = (virtualWidth - w) / 2;
        int y = panelTop();
        NoeaUi.panel(g, x, y, w, PANEL_HEIGHT, 0xFFBD8BFA);
        g.m_280509_(x, y, x + w, y + 3, 0xFF9D56D8);
        g.m_280509_(x + 8, y + 34, x + w - 8, y + 36, 0xFF5B2C78);
        g.m_280653_(f_96547_, f_96539_, virtualWidth / 2, y + 12, 0xFFF4E9FF);
        g.m_280056_(f_96547_, "Rank: " + state.rank().displayName(), x + 12, y + 45,
                state.rank() == DestroyerRank.DESTROYER ? 0xFFE6B6FF : 0xFFD8D8E8, false);
        g.m_280056_(f_96547_, "Divine office: " + displayPool(state.poolId()), x + 12, y + 59, 0xFFAFC4D8, false);
        g.m_280056_(f_96547_, "Appointments: " + state.appointedCount() + "/" + state.appointedLimit()
                + "   Apprentices: " + state.apprenticeCount() + "/" + state.apprenticeLimit(), x + 12, y + 73,
                0xFFAFC4D8, false);
        drawBar(g, x + 12, y + 94, w - 24, state.trainingPoints(), 100, 0xFF7551A6, "Training " + state.trainingPoints() + "/100");
        drawTrials(g, x + 12, y + 117, w - 24, state.trialsMask());
        drawBar(g, x + 12, y + 143, w - 24, state.destructionEnergy(), Math.max(1, state.energyCap()), 0xFFA22BE2, "Destruction Energy " + state.destructionEnergy() + "/" + state.energyCap());
        g.m_280056_(f_96547_, "PvP Hakai: " + (state.pvpHakai() ? "ON" : "OFF") + "   Environmental: " + (state.environmentalHakai() ? "ON" : "OFF"), x + 12, y + 168, 0xFFFFC36D, false);
        int textY = y + 182;
        // Wraps the message to the inner width. Lines land at y+182 and y+192; then textY becomes
        // y+202 and the loop breaks, so at most two lines show above the action rows.
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(state.message()), w - 24)) {
            g.m_280649_(f_96547_, line, x + 12, textY, 0xFFF3EAF7, false);
            textY += 10;
            if (textY > y + 200)
                break;
        }
        super.m_88315_(g, mouseX, mouseY, partial);
        g.m_280168_().m_85849_();
    }

    private void drawTrials(GuiGraphics g, int x, int y, int width, int mask) {
        // Three equal cells with two 4-unit gaps fill the row in DestroyerTrial.values() order.
        // For width 356, each cell is 116 wide, at offsets 0, 120 and 240.
        int gap = 4, each = (width - gap * 2) / 3;
        int i = 0;
        for (var trial : DestroyerTrial.values()) {
            int tx = x + i++ * (each + gap);
            boolean done = trial.completed(mask);
            g.m_280509_(tx, y, tx + each, y + 16, done ? 0xFF67408B : 0xFF27202E);
            g.m_280137_(f_96547_, done ? "\u2713 " + trial.displayName() : trial.displayName(), tx + each / 2, y + 4, done ? 0xFFFFFFFF : 0xFF9B93A2);
        }
    }

    private void drawBar(GuiGraphics g, int x, int y, int width, int value, int max, int color, String label) {
        g.m_280509_(x, y, x + width, y + 15, 0xFF221B29);
        // The ratio is clamped to 0..1 and max to at least 1, so a zero cap cannot divide by zero
        // and an overfull value fills the bar. Width 356 at 40/100 gives round(142.4) = 142.
        int fill = (int) Math.round(width * Math.max(0.0, Math.min(1.0, value / (double) Math.max(1, max))));
        g.m_280509_(x, y, x + fill, y + 15, color);
        g.m_280137_(f_96547_, label, x + width / 2, y + 4, 0xFFFFFFFF);
    }

    private static String nextTrialLabel(V095ClientDestroyerState.View state) {
        var next = DestroyerTrial.next(state.trialsMask());
        return next == null ? "Trials Complete" : "Trial: " + next.displayName();
    }

    private static String displayPool(String pool) {
        // Only universe7 gets a friendly name. Any other id is shown as given, and null prints as
        // the text null.
        return "universe7".equals(pool) ? "Universe 7" : pool;
    }

    private static boolean localUniformVisible() {
        var minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && DestroyerAppearanceClientState.get(minecraft.f_91074_.m_20148_()).uniformUnlocked();
    }

    private int panelTop() {
        // Centres the panel vertically, but keeps its top 8 units down once the virtual height is
        // below 390.
        return Math.max(8, (virtualHeight - PANEL_HEIGHT) / 2);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Both mouse overrides divide by uiScale before delegating, matching the coordinate change
        // made while rendering.
        return super.m_6375_(mouseX / uiScale, mouseY / uiScale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mouseX / uiScale, mouseY / uiScale, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
