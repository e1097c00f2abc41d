// Stand-in for the host mod's action request: the client asks the server to switch the permanent aura, transform at once to the next form, descend, go by instant transmission to a target, absorb a target and let it go as a Majin,
// select the action mode, or power up the selected action while the action key is held
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.racial.impl.MajinAbsorption;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.ITTeleportHelper;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public class ExecuteActionC2S {
    public enum ActionType {
        TOGGLE_AURA, INSTANT_TRANSFORM, DESCEND, INSTANT_TRANSMISSION, MAJIN_ABSORB, MAJIN_EJECT, SELECT_ACTION, POWER_UP
    }

    private final ActionType action;
    private final boolean enabled;
    private final int targetId;

    public ExecuteActionC2S(ActionType action, boolean enabled) {
        this(action, enabled, -1);
    }

    public ExecuteActionC2S(ActionType action, boolean enabled, int targetId) {
        this.action = action;
        this.enabled = enabled;
        this.targetId = targetId;
    }

    public ExecuteActionC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(ActionType.class), buffer.readBoolean(), buffer.readInt());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130068_(this.action);
        buffer.writeBoolean(this.enabled);
        buffer.writeInt(this.targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (!player.m_6084_()) return;
                switch (this.action) {
                    case TOGGLE_AURA -> stats.getStatus().setPermanentAura(this.enabled);
                    case INSTANT_TRANSFORM -> instantTransformForm(player, stats);
                    // With the flag set, descending goes all the way back to the base form.
                    case DESCEND -> descendForm(player, stats, this.enabled);
                    case INSTANT_TRANSMISSION -> ITTeleportHelper.teleportTo(player, stats, player.m_9236_().m_6815_(this.targetId));
                    case MAJIN_ABSORB -> {
                        if (player.m_9236_().m_6815_(this.targetId) instanceof LivingEntity target) MajinAbsorption.tryAbsorb(player, stats, target);
                    }
                    // The target id names the absorption slot to let go.
                    case MAJIN_EJECT -> MajinAbsorption.ejectSlot(player, stats, this.targetId);
                    // The target id names the action mode by its place.
                    case SELECT_ACTION -> stats.getStatus().setSelectedAction(ActionMode.values()[this.targetId]);
                    // Letting the key go lets the charge go too.
                    case POWER_UP -> {
                        stats.getStatus().setActionCharging(this.enabled);
                        if (!this.enabled) stats.getResources().setActionCharge(0);
                    }
                }
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }

    /** Goes at once to the next form of the target group when that form is unlocked and mastered enough to skip the charge. */
    private static void instantTransformForm(ServerPlayer player, StatsData stats) {
        Character character = stats.getCharacter();
        FormConfig.FormData next = FormModeHandler.nextUnlockedForm(stats);
        String group = TransformationsHelper.getTransformTargetGroup(stats);
        if (next == null || !TransformationsHelper.meetsFreeTransformMasteryFor(stats, group, next, false)) return;
        FormModeHandler.leaveActiveForm(player, character);
        character.setActiveForm(group, next.getName());
        character.getFormsUsedBefore().putForm(group, next.getName());
    }

    /** Steps down to the form recorded before the active one, else the one before it in its group, or to the base form when there is none or when resetting all. */
    private static void descendForm(ServerPlayer player, StatsData stats, boolean resetAll) {
        Character character = stats.getCharacter();
        if (!character.hasActiveForm()) return;
        if (!resetAll && character.isHasPreviousFormRecord() && !character.getPreviousForm().isEmpty()) {
            String group = character.getPreviousFormGroup();
            String form = character.getPreviousForm();
            character.clearPreviousFormRecord();
            character.setActiveForm(group, form);
            return;
        }
        FormConfig.FormData previous = resetAll ? null : TransformationsHelper.getPreviousForm(stats);
        if (previous == null) {
            TransformationsHelper.revertToBaseForm(player, stats, false);
            return;
        }
        String group = character.getActiveFormGroup();
        character.clearActiveForm(player, false);
        character.setActiveForm(group, previous.getName());
    }
}
