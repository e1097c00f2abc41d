/*
 * Appends buttons to DragonMineZ's quest NPC dialogue screen after the screen's own initButtons
 * has run. Every position comes from one DialogueFusionButtonLayout, resolved from the UI size and
 * the shadowed panel geometry. Master NPCs that SparringRoster allows get a spar button and a
 * column of fusion buttons. Certain NPC ids, matched case-insensitively, get context buttons that
 * send requests through V090Network, V095Network or SparringNetwork; the V090 and V095 requests
 * carry a fresh client sequence number.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.DestroyerAction;
import com.dramenix.noeabosses.NpcFusionEligibility;
import com.dramenix.noeabosses.SparringNetwork;
import com.dramenix.noeabosses.SparringRoster;
import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Config;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;
import com.dramenix.noeabosses.V095Network;
import com.dramenix.noeabosses.client.DialogueFusionButtonLayout;
import com.dramenix.noeabosses.client.DmzTextButton;
import com.dramenix.noeabosses.client.FusionStatusScreen;
import com.dramenix.noeabosses.client.SparringSelectionScreen;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dramenix.noeabosses.client.V095ClientDestroyerState;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds spar, fusion and NPC-specific buttons to DragonMineZ's quest NPC dialogue screen.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false)
public abstract class QuestNPCDialogueSparMixin extends ScaledScreen {

    @Shadow private int panelX, panelY, panelW;
    @Shadow @Final private int entityId;
    @Shadow @Final private String npcId;
    @Shadow @Final private boolean masterNpc;

    /**
     * Exists only so the class can extend ScaledScreen. Mixin does not copy a mixin's constructor
     * into the target class.
     */
    protected QuestNPCDialogueSparMixin(Component title) {
        super(title);
    }

    /**
     * TAIL placement adds these widgets after the screen's own, each time initButtons runs.
     */
    @Inject(method = "initButtons", at = @At("TAIL"))
    private void noeabosses$addSparButton(CallbackInfo callback) {
        DialogueFusionButtonLayout.Layout layout = DialogueFusionButtonLayout.resolve(
                this.getUiWidth(), this.getUiHeight(), this.panelX, this.panelY, this.panelW);

        if (masterNpc && SparringRoster.canSparWith(npcId)) {
            this.m_142416_(new DmzTextButton(
                    layout.x(), layout.sparY(), layout.width(), 20, Component.m_237113_("Spar"),
                    () -> SparringSelectionScreen.open(entityId, npcId, false)));
        }

        // Uses the same condition as the spar button, so the fusion buttons appear exactly when
        // spar does. Rows 0 to 2 hold the three fusion kinds and row 3 holds the info button.
        if (masterNpc && SparringRoster.canSparWith(npcId)) {
            noeabosses$addFusionButton(layout, 0, "Fusion Dance", V090Action.FUSION_DANCE_START);
            noeabosses$addFusionButton(layout, 1, "Potara Fusion", V090Action.FUSION_POTARA_START);
            noeabosses$addFusionButton(layout, 2, "Arm Band", V090Action.FUSION_ARM_BAND_START);
            // Opens the fusion status overview.
            this.m_142416_(new DmzTextButton(
                    layout.x(), layout.row(3), layout.width(), 20,
                    Component.m_237113_("Fusion Info"), FusionStatusScreen::open));
        }

        // The NPC-specific buttons from here on depend only on npcId and do not check masterNpc.
        if ("karin".equalsIgnoreCase(npcId)) {
            V090Data data = V090ClientState.local();
            // The button offers the tier above the local pouchTier. A pouchTier of -1 gives
            // nextTier 0 and the label Buy Senzu Pouch, and 1 gives an upgrade to
            // capacityForTier(2). A pouchTier of 3 gives 4, which is out of range, so no button is
            // added.
            int nextTier = data.pouchTier + 1;
            if (nextTier >= 0 && nextTier <= 3) {
                String label = nextTier == 0 ? "Buy Senzu Pouch"
                        : "Upgrade Pouch to " + V090Data.capacityForTier(nextTier);
                this.m_142416_(new DmzTextButton(
                        layout.x(), layout.contextY(), layout.width(), 20, Component.m_237113_(label),
                        () -> V090Network.request(V090Action.KORIN_PURCHASE, entityId, nextTier,
                                V090ClientState.nextSequence())));
            }
        }

        if ("whis".equalsIgnoreCase(npcId)) {
            this.m_142416_(new DmzTextButton(
                    layout.x(), layout.contextY(), layout.width(), 20, Component.m_237113_("Visit the Zenos"),
                    () -> SparringNetwork.travelTournamentOfPower(entityId)));
        }

        if ("beerus".equalsIgnoreCase(npcId) || "whis".equalsIgnoreCase(npcId)) {
            // Whis already has Visit the Zenos at contextY, so his Destroyer Path button sits 24
            // below it: the button height of 20 plus a gap of 4. Beerus gets the button at
            // contextY itself.
            int destroyerY = "whis".equalsIgnoreCase(npcId) ? layout.contextY() + 24 : layout.contextY();
            this.m_142416_(new DmzTextButton(
                    layout.x(), destroyerY, layout.width(), 20, Component.m_237113_("Destroyer Path"),
                    () -> V095Network.requestDestroyer(DestroyerAction.OPEN, entityId,
                            V095ClientDestroyerState.nextSequence())));
        }

        // The leave action takes no entity id, unlike the travel request behind Whis's button.
        if ("grand_priest".equalsIgnoreCase(npcId)) {
            this.m_142416_(new DmzTextButton(
                    layout.x(), layout.contextY(), layout.width(), 20, Component.m_237113_("Return to Earth"),
                    SparringNetwork::leaveTournamentOfPower));
        }
    }

    /**
     * Builds one fusion button whose label and enabled state come from the local V090Data. While
     * NpcFusionEligibility reports the fusion as locked, the label gets the win count against
     * V090Config.REQUIRED_MASTER_WINS. For example, with 2 wins and a requirement of 5 it reads
     * Potara Fusion 2/5. The request passes 0 as its numeric argument, where the Korin purchase
     * passes a tier.
     */
    private void noeabosses$addFusionButton(DialogueFusionButtonLayout.Layout layout, int row, String label,
                                            V090Action action) {
        V090Data data = V090ClientState.local();
        boolean unlocked = NpcFusionEligibility.unlocked(data, npcId);
        String progress = unlocked ? "" : " " + data.winsFor(npcId) + "/"
                + V090Config.REQUIRED_MASTER_WINS.get();
        DmzTextButton button = new DmzTextButton(
                layout.x(), layout.row(row), layout.width(), 20, Component.m_237113_(label + progress),
                () -> V090Network.request(action, entityId, 0, V090ClientState.nextSequence()));
        // Locked fusions stay visible but inactive, with a tooltip naming the requirement.
        button.f_93623_ = unlocked;
        if (!unlocked) {
            button.m_257544_(Tooltip.m_257550_(
                    Component.m_237113_(NpcFusionEligibility.requirement(data, npcId))));
        }
        this.m_142416_(button);
    }
}
