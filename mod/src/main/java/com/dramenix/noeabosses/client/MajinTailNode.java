/*
 * Radial-menu entry that grows or retracts a form tail. It appears only when FormTailSupport
 * allows toggling, and it reads the current state from the status tail-visibility flag to pick its
 * label key and its color (green when shown, red when hidden). Selecting it sends a
 * FORM_TAIL_TOGGLE request with the opposite state and a fresh client sequence number, then plays
 * the toggle feedback.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FormTailSupport;
import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Network;
import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MajinTailNode extends AbstractRadialNode {
    public Component label(StatsData stats) {
        return Component.m_237115_(active(stats)
                ? "gui.noeabosses.majin_tail.retract" : "gui.noeabosses.majin_tail.grow");
    }

    public ResourceLocation icon(StatsData stats) {
        return icon("racial");
    }

    public boolean visible(StatsData stats) {
        return FormTailSupport.canToggle(stats);
    }

    public boolean active(StatsData stats) {
        return stats.getStatus().isTailVisible();
    }

    public int labelColor(StatsData stats) {
        return active(stats) ? 0x2BFF00 : 0xFF1B00;
    }

    public void onSelect(StatsData stats) {
        // The requested state is the inverse of the current one, sent as 1 to grow and 0 to
        // retract.
        boolean grow = !active(stats);
        V090Network.request(V090Action.FORM_TAIL_TOGGLE, -1, grow ? 1 : 0,
                V090ClientState.nextSequence());
        playToggle(grow);
    }

    public String orderKey() {
        return "action:noeabosses_majin_tail";
    }
}
