/*
 * Tracks flow-state and super-dash unlock levels and cooldowns for the local player, and draws
 * them as two icons left of the hotbar. accept() turns the server's absolute cooldown end times
 * into deadlines on a local clientTick counter, which the tick handler advances. A cooldown total
 * is also kept so the icon's refill is measured against the full cooldown length. render()
 * combines server levels with the local stats capability to decide whether each icon is unlocked.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CombatAbilityStatusS2CPacket;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class ClientCombatAbilityState {
    private static final ResourceLocation FLOW_STATE_ICON = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/gui/flow_state.png");
    private static final ResourceLocation SUPER_DASH_ICON = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/gui/super_dash.png");
    private static final int SOURCE_SIZE = 500;
    private static final int ICON_SIZE = 11;
    private static final int ICON_GAP = 1;

    private static int clientTick;
    /**
     * -1 means no status packet has arrived since the last clear.
     */
    private static int flowStateLevel = -1;
    private static int superDashLevel = -1;
    private static int flowStateCooldownUntil;
    private static int superDashCooldownUntil;
    /**
     * The full length of the running cooldown, used as the denominator for the refill fraction; it
     * is 0 when there is no cooldown.
     */
    private static int flowStateCooldownTotal;
    private static int superDashCooldownTotal;
    private static boolean serverFlowStateActive;
    private static boolean serverSuperDashActive;

    private ClientCombatAbilityState() {}

    public static void accept(CombatAbilityStatusS2CPacket packet) {
        flowStateLevel = Math.max(0, packet.flowStateLevel());
        superDashLevel = Math.max(0, packet.superDashLevel());
        int oldFlowRemaining = remainingClientTicks(flowStateCooldownUntil);
        int oldDashRemaining = remainingClientTicks(superDashCooldownUntil);
        // The remaining ticks are capped at 12000 for flow state and 40 for super dash.
        int flowRemaining = remaining(packet.flowStateCooldownEnds(),
                packet.serverGameTime(), 12000L);
        int dashRemaining = remaining(packet.superDashCooldownEnds(),
                packet.serverGameTime(), 40L);
        flowStateCooldownTotal = updatedTotal(flowStateCooldownTotal, oldFlowRemaining, flowRemaining);
        superDashCooldownTotal = updatedTotal(superDashCooldownTotal, oldDashRemaining, dashRemaining);
        flowStateCooldownUntil = clientTick + flowRemaining;
        superDashCooldownUntil = clientTick + dashRemaining;
        serverFlowStateActive = packet.flowStateActive();
        serverSuperDashActive = packet.superDashActive();
    }

    /**
     * A packet that continues the same countdown keeps the larger total, allowing one tick of
     * drift; anything longer starts a new total. For example, with total 40 and 25 remaining, a
     * new value of 24 keeps 40, while a new value of 40 resets the total to 40.
     */
    private static int updatedTotal(int oldTotal, int oldRemaining, int newRemaining) {
        if (newRemaining <= 0) return 0;
        if (oldRemaining > 0 && newRemaining <= oldRemaining + 1) {
            return Math.max(oldTotal, newRemaining);
        }
        return newRemaining;
    }

    private static int remaining(long cooldownEnds, long serverGameTime, long maximum) {
        // Clamps into [0, maximum]; for example, an end of 1000 at time 980 with maximum 40 gives
        // 20, and an end of 2000 gives 40. The cast cannot overflow because the result is at most
        // maximum.
        return (int) Math.max(0L, Math.min(maximum, cooldownEnds - serverGameTime));
    }

    private static int remainingClientTicks(int cooldownUntil) {
        return Math.max(0, cooldownUntil - clientTick);
    }

    public static boolean isFlowStateUnlocked(Player player) {
        return flowStateLevel(player) > 0;
    }

    /**
     * Either source can unlock the skill: the local stats level, which is -1 without the
     * capability, or the last server level.
     */
    private static int flowStateLevel(Player player) {
        int local = skillLevel(player, "flowstate");
        return Math.max(local, Math.max(0, flowStateLevel));
    }

    private static int superDashLevel(Player player) {
        int local = skillLevel(player, "superdash");
        return Math.max(local, Math.max(0, superDashLevel));
    }

    private static int skillLevel(Player player, String skill) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats == null ? -1 : stats.getSkills().getSkillLevel(skill);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            // Without a player or level, all state returns to its initial values, including levels
            // of -1.
            clear();
            return;
        }
        clientTick++;
    }

    public static void clear() {
        clientTick = 0;
        flowStateLevel = -1;
        superDashLevel = -1;
        flowStateCooldownUntil = 0;
        superDashCooldownUntil = 0;
        flowStateCooldownTotal = 0;
        superDashCooldownTotal = 0;
        serverFlowStateActive = false;
        serverSuperDashActive = false;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;

        GuiGraphics graphics = event.getGuiGraphics();
        // The hotbar is 182 pixels wide and centred, so this is its left edge. The icon sits 4
        // pixels further left, flow state is 3 pixels above the bottom, and super dash is stacked
        // one icon plus a 1-pixel gap above it.
        int hotbarLeft = graphics.m_280182_() / 2 - 91;
        int x = hotbarLeft - ICON_SIZE - 4;
        int flowY = graphics.m_280206_() - ICON_SIZE - 3;
        int dashY = flowY - ICON_SIZE - ICON_GAP;

        renderAbility(graphics, SUPER_DASH_ICON, x, dashY,
                superDashLevel(minecraft.f_91074_) > 0,
                remainingClientTicks(superDashCooldownUntil), superDashCooldownTotal);
        renderAbility(graphics, FLOW_STATE_ICON, x, flowY,
                flowStateLevel(minecraft.f_91074_) > 0,
                remainingClientTicks(flowStateCooldownUntil), flowStateCooldownTotal);
    }

    private static void renderAbility(GuiGraphics graphics, ResourceLocation texture, int x, int y,
                                      boolean unlocked, int remainingTicks, int totalTicks) {
        // The whole icon is first drawn darkened, and more transparent when locked.
        graphics.m_280246_(0.30F, 0.30F, 0.30F, unlocked ? 0.92F : 0.48F);
        drawWholeIcon(graphics, texture, x, y);

        float refill = unlocked
                ? AbilityCooldownDisplay.refillFraction(remainingTicks, totalTicks)
                : 0F;
        // For example, a refill of 0.5 gives ceil(5.5) = 6 rows, clamped to 0 to 11. A locked
        // ability always gets 0.
        int colouredHeight = Math.min(ICON_SIZE,
                Math.max(0, (int) Math.ceil(ICON_SIZE * refill)));
        if (colouredHeight > 0) {
            // The rectangle spans the icon's width and its bottom colouredHeight rows, so the
            // bright copy fills upward as the cooldown refills.
            graphics.m_280588_(x, y + ICON_SIZE - colouredHeight, x + ICON_SIZE, y + ICON_SIZE);
            graphics.m_280246_(1F, 1F, 1F, 1F);
            drawWholeIcon(graphics, texture, x, y);
            graphics.m_280618_();
        }
        graphics.m_280246_(1F, 1F, 1F, 1F);
    }

    private static void drawWholeIcon(GuiGraphics graphics, ResourceLocation texture, int x, int y) {
        // The 500-pixel source is scaled by 11/500 = 0.022 after translating to (x, y), so texture
        // coordinate 0,0 lands at the icon's corner.
        float scale = (float) ICON_SIZE / SOURCE_SIZE;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0F);
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        graphics.m_280163_(texture, 0, 0, 0F, 0F,
                SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE, SOURCE_SIZE);
        graphics.m_280168_().m_85849_();
    }
}
