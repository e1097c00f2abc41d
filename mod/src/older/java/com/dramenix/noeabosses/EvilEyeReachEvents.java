/*
 * On every server player's end tick, reapplies attribute modifiers derived from the Evil Eye state
 * and fusion scale: block and entity reach, step height and maximum health. Before that,
 * reconcilePhysicalProfile compares the current hitbox with the size expected for the scale and
 * refreshes it when they differ. The update helpers touch an attribute only when the desired
 * amount changed, and they remove the modifier when the amount is zero or below. updateHealth
 * keeps the player's health fraction when maximum health changes.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Authoritative Forge attribute reconciliation for every live demon-eye form. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class EvilEyeReachEvents {
    /**
     * Fixed IDs let each tick find its own modifier and replace it instead of stacking another
     * one.
     */
    private static final UUID BLOCK_REACH_ID = UUID.fromString("d4991ab6-fec0-48af-bf14-2ee88714a18e");
    private static final UUID ENTITY_REACH_ID = UUID.fromString("6e54a3bd-dc87-4570-bc87-047e107c0fbf");
    private static final UUID STEP_HEIGHT_ID =
        UUID.fromString("ed0fb14e-9785-4db1-afcb-3e6a5ea96d7b");
    private static final UUID MAX_HEALTH_ID = UUID.fromString("1a594276-5adc-4f09-a98e-ac8e404450d1");

    private EvilEyeReachEvents() {
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        V090Data data = V090Data.getOrMigrate(player);
        reconcilePhysicalProfile(player, data);
        // Reach follows the full physical scale, fusion included. A fusion scale below 1 with no
        // eye gives a negative amount, which update treats as removal.
        double reach = EvilEyeScale.reachAttributeAmount(data.demonEvilEye, data.demonEvilEyeForm,
            data.fusionScale);
        // The four-argument overload defaults to MULTIPLY_TOTAL. For form 2 the amount is 3.0, so
        // total reach is multiplied by 4.
        update(player.m_21051_((Attribute) ForgeMod.BLOCK_REACH.get()), BLOCK_REACH_ID,
            "Evil Third Eye block reach", reach);
        update(player.m_21051_((Attribute) ForgeMod.ENTITY_REACH.get()), ENTITY_REACH_ID,
            "Evil Third Eye entity reach", reach,
            AttributeModifier.Operation.MULTIPLY_TOTAL);
        update(player.m_21051_((Attribute) ForgeMod.STEP_HEIGHT_ADDITION.get()), STEP_HEIGHT_ID,
            "Noea enlarged-body step height",
            PhysicalPlayerScalePolicy.stepHeightAddition(EvilEyeScale.physicalScale(data.demonEvilEye,
                data.demonEvilEyeForm, data.fusionScale)),
            AttributeModifier.Operation.ADDITION);
        // Health ignores fusion and uses only the form, counted as 0 when the eye is off. For
        // example, form 3 gives +7.0, which multiplies maximum health by 8.
        updateHealth(player, EvilEyeScale.reachAttributeAmountForForm(
            data.demonEvilEye ? data.demonEvilEyeForm : 0));
    }

    private static void reconcilePhysicalProfile(ServerPlayer player, V090Data data) {
        float scale = EvilEyeScale.physicalScale(data.demonEvilEye, data.demonEvilEyeForm,
            data.fusionScale);
        EntityDimensions expected = PhysicalPlayerScalePolicy.dimensions(
            player.m_6972_(player.m_20089_()), scale);
        // The size is refreshed only when height or width is off by more than the policy's
        // tolerance, so it is not recalculated on every tick.
        if (PhysicalPlayerScalePolicy.differs(player.m_20206_(), expected.f_20378_)
            || PhysicalPlayerScalePolicy.differs(player.m_20205_(), expected.f_20377_)) {
            player.m_6210_();
        }
    }

    private static void update(AttributeInstance attribute, UUID id, String name, double amount) {
        update(attribute, id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    private static void update(AttributeInstance attribute, UUID id, String name, double amount,
        AttributeModifier.Operation operation) {
        if (attribute == null) return;
        AttributeModifier current = attribute.m_22111_(id);
        if (amount <= 0.0D) {
            if (current != null) attribute.m_22120_(id);
            return;
        }
        // The tolerance avoids removing and re-adding a modifier on every tick for float noise.
        if (current != null && Math.abs(current.m_22218_() - amount) < 0.000001D) return;
        // An attribute cannot hold two modifiers with the same UUID, so the old one must go before
        // the new one is added.
        if (current != null) attribute.m_22120_(id);
        attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    private static void updateHealth(ServerPlayer player, double bonus) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) return;
        AttributeModifier current = maxHealth.m_22111_(MAX_HEALTH_ID);
        double desired = Math.max(0.0D, bonus);
        if (current == null && desired <= 0.0D) return;
        if (current != null && Math.abs(current.m_22218_() - desired) < 0.000001D) return;

        // Example: at 10 of 20 health the ratio is 0.5; once maximum health rises to 160, health
        // is set to 80. Flooring oldMax at 1 prevents division by zero.
        float oldMax = Math.max(1.0f, player.m_21233_());
        float ratio = Math.max(0.0f, Math.min(1.0f, player.m_21223_() / oldMax));
        if (current != null) maxHealth.m_22120_(MAX_HEALTH_ID);
        if (desired > 0.0D) {
            maxHealth.m_22118_(new AttributeModifier(MAX_HEALTH_ID,
                "Evil Third Eye maximum health", desired,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Health is set to at least 1 even when the saved ratio is 0.
        player.m_21153_(Math.max(1.0f, player.m_21233_() * ratio));
    }
}
