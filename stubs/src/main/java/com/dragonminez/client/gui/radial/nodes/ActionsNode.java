// Stand-in for the host mod's actions radial node: its children ask the server to transform at once to the next form or to descend one form, or select the action mode that the action key powers up
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ActionsNode extends AbstractRadialNode {
    private final String name;

    public ActionsNode() {
        this("actions");
    }

    ActionsNode(String name) {
        this.name = name;
    }

    @Override
    public Component label(StatsData stats) {
        return Component.m_237115_("dmz.radial." + this.name);
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return icon(this.name);
    }

    @Override
    public String orderKey() {
        return this.name;
    }

    @Override
    public void onSelect(StatsData stats) {
    }

    @Override
    public List<RadialNode> children(StatsData stats) {
        return buildChildren(stats);
    }

    private List<RadialNode> buildChildren(StatsData stats) {
        List<RadialNode> children = new ArrayList<>(List.of(new Action(ExecuteActionC2S.ActionType.INSTANT_TRANSFORM, data -> false),
                new Action(ExecuteActionC2S.ActionType.DESCEND, data -> false)));
        for (ActionMode mode : ActionMode.values()) children.add(new Action(mode));
        return children;
    }

    /** One action: selecting it sends the request, with the flag the switch it turns to (none for descend); or one action mode, on while it is the selected one, which selecting it selects. */
    static class Action extends AbstractRadialNode {
        private final ExecuteActionC2S.ActionType type;
        private final int targetId;
        private final String kind;
        private final String name;
        private final Predicate<StatsData> on;

        Action(ExecuteActionC2S.ActionType type, Predicate<StatsData> on) {
            this(type, -1, "action", type.name(), on);
        }

        Action(ActionMode mode) {
            this(ExecuteActionC2S.ActionType.SELECT_ACTION, mode.ordinal(), "action_mode", mode.name(), data -> data.getStatus().getSelectedAction() == mode);
        }

        private Action(ExecuteActionC2S.ActionType type, int targetId, String kind, String name, Predicate<StatsData> on) {
            this.type = type;
            this.targetId = targetId;
            this.kind = kind;
            this.name = name.toLowerCase(Locale.ROOT);
            this.on = on;
        }

        @Override
        public Component label(StatsData stats) {
            return Component.m_237115_("dmz.radial." + this.kind + "." + this.name);
        }

        @Override
        public ResourceLocation icon(StatsData stats) {
            return icon(this.name);
        }

        @Override
        public String orderKey() {
            return this.kind + ":" + this.name;
        }

        @Override
        public boolean active(StatsData stats) {
            return this.on.test(stats);
        }

        @Override
        public void onSelect(StatsData stats) {
            // Descend steps down one form; its flag would take the player back to the base form.
            boolean enabled = this.type != ExecuteActionC2S.ActionType.DESCEND && !this.on.test(stats);
            NetworkHandler.sendToServer(new ExecuteActionC2S(this.type, enabled, this.targetId));
            playToggle(enabled);
        }
    }
}
