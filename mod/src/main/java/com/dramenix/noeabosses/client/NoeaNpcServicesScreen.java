/*
 * Builds a fixed 260 by 300 service panel for an NPC dialogue. Buttons are chosen by NPC id and
 * master status, and they send requests through the network helpers, open other screens, or return
 * to the parent screen. All buttons are created once in initPanel, so eligibility, pouch tier and
 * labels reflect client state at that moment, while sequence numbers are fetched only when a
 * button is clicked.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DestroyerAction;
import com.dramenix.noeabosses.NpcFusionEligibility;
import com.dramenix.noeabosses.SparringNetwork;
import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Config;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;
import com.dramenix.noeabosses.V095Network;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NoeaNpcServicesScreen extends FittedScreen {
    private final Screen parent;

    private final String npcId;

    /**
     * Passed with every network request this screen sends.
     */
    private final int entityId;

    private final boolean masterNpc;

    public NoeaNpcServicesScreen(Screen parent, String npcId, int entityId, boolean masterNpc) {
        super(Component.m_237113_("Noea Services"), 260, 300);
        this.parent = parent;
        this.npcId = npcId;
        this.entityId = entityId;
        this.masterNpc = masterNpc;
    }

    @Override
    protected void initPanel() {
        // The back button is always present; it calls m_7379_, the same override that passes
        // parent to m_91152_.
        m_142416_(new DmzTextButton(16, 270, 228, 20, Component.m_237113_("Back to native dialogue"), this::m_7379_));
        DialogueFusionButtonLayout.Layout layout = new DialogueFusionButtonLayout.Layout(16, 228, 68, 44, 180);
        // Sparring and fusion buttons require both master status and a roster entry for this id.
        if (this.masterNpc && SparringRoster.canSparWith(this.npcId)) {
            m_142416_(new DmzTextButton(
                    layout.x(), layout.sparY(), layout.width(), 20,
                    Component.m_237113_("Spar"),
                    () -> SparringSelectionScreen.open(this.entityId, this.npcId, false)));
        }
        if (this.masterNpc && SparringRoster.canSparWith(this.npcId)) {
            noeabosses$addFusionButton(layout, 0, "Fusion Dance", V090Action.FUSION_DANCE_START);
            noeabosses$addFusionButton(layout, 1, "Potara Fusion", V090Action.FUSION_POTARA_START);
            noeabosses$addFusionButton(layout, 2, "Arm Band", V090Action.FUSION_ARM_BAND_START);
            m_142416_(new DmzTextButton(
                    layout.x(), layout.row(3), layout.width(), 20,
                    Component.m_237113_("Fusion Info"), FusionStatusScreen::open));
        }
        if ("karin".equalsIgnoreCase(this.npcId)) {
            V090Data data = V090ClientState.local();
            // The next tier is one past the current pouch tier. For example, pouchTier -1 gives 0
            // and the Buy label, pouchTier 1 offers an upgrade to tier 2's capacity, and pouchTier
            // 3 gives 4, so no button appears. The tier sent is the one captured when the screen
            // was built.
            int nextTier = data.pouchTier + 1;
            if (nextTier >= 0 && nextTier <= 3) {
                String label = nextTier == 0 ? "Buy Senzu Pouch"
                        : "Upgrade Pouch to " + V090Data.capacityForTier(nextTier);
                        m_142416_(new DmzTextButton(
                        layout.x(), layout.contextY(), layout.width(), 20,
                        Component.m_237113_(label),
                        () -> V090Network.request(V090Action.KORIN_PURCHASE, this.entityId, nextTier,
                                V090ClientState.nextSequence())));
            }
        }
        if ("whis".equalsIgnoreCase(this.npcId)) {
                m_142416_(new DmzTextButton(
                        layout.x(), layout.contextY(), layout.width(), 20,
                        Component.m_237113_("Visit the Zenos"),
                        () -> SparringNetwork.travelTournamentOfPower(this.entityId)));
        }
        if ("beerus".equalsIgnoreCase(this.npcId) || "whis".equalsIgnoreCase(this.npcId)) {
            // Whis already uses contextY for the Visit button, so his Destroyer button sits 24
            // pixels lower; Beerus uses contextY itself.
            int destroyerY = "whis".equalsIgnoreCase(this.npcId)
                    ? layout.contextY() + 24
                    : layout.contextY();
            m_142416_(new DmzTextButton(
                    layout.x(), destroyerY, layout.width(), 20,
                    Component.m_237113_("Destroyer Path"),
                    () -> V095Network.requestDestroyer(
                            DestroyerAction.OPEN,
                            this.entityId,
                            V095ClientDestroyerState.nextSequence())));
        }
        if ("grand_priest".equalsIgnoreCase(this.npcId)) {
                m_142416_(new DmzTextButton(
                    layout.x(), layout.contextY(), layout.width(), 20,
                    Component.m_237113_("Return to Earth"), SparringNetwork::leaveTournamentOfPower));
        }
    }

    private void noeabosses$addFusionButton(DialogueFusionButtonLayout.Layout layout, int row, String label,
            V090Action action) {
        V090Data data = V090ClientState.local();
        // Locked buttons show wins against this NPC over the configured requirement, for example
        // "Fusion Dance 2/3" with 2 recorded wins and a requirement of 3. They have f_93623_ set
        // to false and carry the requirement text as a tooltip.
        boolean unlocked = NpcFusionEligibility.unlocked(data, this.npcId);
        String progress = unlocked ? ""
                : (" " + data.winsFor(this.npcId)
                        + "/" + V090Config.REQUIRED_MASTER_WINS.get());
        DmzTextButton button = new DmzTextButton(
                layout.x(), layout.row(row),
                layout.width(), 20,
                Component.m_237113_(label + progress),
                () -> V090Network.request(action, this.entityId, 0,
                        V090ClientState.nextSequence()));
        button.f_93623_ = unlocked;
        if (!unlocked) {
            button.m_257544_(Tooltip.m_257550_(
                    Component.m_237113_(NpcFusionEligibility.requirement(data, this.npcId))));
        }
        m_142416_(button);
    }

    @Override
    protected void renderPanel(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The panel size matches the 260 by 300 passed to the FittedScreen constructor.
        NoeaUi.panel(g, 0, 0, 260, 300, 0xFFED91CF);
        g.m_280056_(this.f_96547_, "NOEA / SERVICES", 16, 16, 0xFFED91CF, false);
    }

    /**
     * Overrides the inherited m_7379_ so that parent is passed to m_91152_; the Back button relies
     * on this as well.
     */
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.parent);
    }
}
