/*
 * Keeps a server player's size and four attribute modifiers in step with their V090Data at the end
 * of each tick: block reach, entity reach, step height and maximum health. Values come from
 * EvilEyeScale using the Noea-active state, the Evil Eye form and the fusion scale. Each modifier
 * has a fixed UUID, so every tick finds and replaces its own modifier instead of stacking a new
 * one. A modifier is removed once its amount is not positive.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class EvilEyeReachEvents {
    private static final UUID BLOCK_REACH_ID=UUID.fromString("d4991ab6-fec0-48af-bf14-2ee88714a18e");
    private static final UUID ENTITY_REACH_ID=UUID.fromString("6e54a3bd-dc87-4570-bc87-047e107c0fbf");
    /** Step-height addition derived from the physical scale. */
    private static final UUID STEP_HEIGHT_ID=UUID.fromString("ed0fb14e-9785-4db1-afcb-3e6a5ea96d7b");
    private static final UUID MAX_HEALTH_ID=UUID.fromString("1a594276-5adc-4f09-a98e-ac8e404450d1");

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event){
        if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer player))return;
        V090Data data=V090Data.getOrMigrate(player);
        reconcilePhysicalProfile(player,data);
        double amount=EvilEyeScale.reachAttributeAmount(EyeCoexistence.noeaActive(player,data),data.demonEvilEyeForm,data.fusionScale);
        // The four-argument overload defaults to MULTIPLY_TOTAL, so block reach and entity reach
        // scale by the same amount in the same way.
        update(player.m_21051_(ForgeMod.BLOCK_REACH.get()),BLOCK_REACH_ID,"Evil Third Eye block reach",amount);
        update(player.m_21051_(ForgeMod.ENTITY_REACH.get()),ENTITY_REACH_ID,"Evil Third Eye entity reach",amount,AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Step height is a flat ADDITION taken from the physical scale, not from the reach amount.
        update(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()),STEP_HEIGHT_ID,"Noea enlarged-body step height",
            PhysicalPlayerScalePolicy.stepHeightAddition(EvilEyeScale.physicalScale(EyeCoexistence.noeaActive(player,data),data.demonEvilEyeForm,data.fusionScale)),
            AttributeModifier.Operation.ADDITION);
        // Maximum health follows the active form alone, not the fusion scale.
        updateHealth(player,EvilEyeScale.reachAttributeAmountForForm(EyeCoexistence.noeaActive(player,data)?data.demonEvilEyeForm:0));
    }

    /** Refreshes the player's dimensions when they no longer match the expected physical scale. */
    private static void reconcilePhysicalProfile(ServerPlayer player,V090Data data){
        float scale=EvilEyeScale.physicalScale(EyeCoexistence.noeaActive(player,data),data.demonEvilEyeForm,data.fusionScale);
        // Expected size is the vanilla dimensions for the current pose scaled by the physical
        // scale. Dimensions are refreshed only when height or width differs, which avoids a
        // refresh on every tick.
        EntityDimensions expected=PhysicalPlayerScalePolicy.dimensions(player.m_6972_(player.m_20089_()),scale);
        if(PhysicalPlayerScalePolicy.differs(player.m_20206_(),expected.f_20378_)||
                PhysicalPlayerScalePolicy.differs(player.m_20205_(),expected.f_20377_))player.m_6210_();
    }
    private static void update(AttributeInstance a,UUID id,String name,double amount){update(a,id,name,amount,AttributeModifier.Operation.MULTIPLY_TOTAL);}
    /**
     * A missing attribute is skipped. An amount within 1e-6 of the existing modifier leaves it
     * untouched. A changed amount removes the old modifier before adding the new one, because an
     * attribute rejects a second modifier with the same UUID.
     */
    private static void update(AttributeInstance a,UUID id,String name,double amount,AttributeModifier.Operation operation){if(a==null)return;AttributeModifier old=a.m_22111_(id);if(amount<=0){if(old!=null)a.m_22120_(id);return;}if(old!=null&&Math.abs(old.m_22218_()-amount)<1.0E-6)return;if(old!=null)a.m_22120_(id);a.m_22118_(new AttributeModifier(id,name,amount,operation));}

    /**
     * The health fraction is read before the modifier changes and then reapplied: 30 of 40 health
     * (0.75) becomes 45 when the maximum rises to 60. The result is floored at 1, so a change in
     * maximum health never kills the player.
     */
    private static void updateHealth(ServerPlayer player,double amount){AttributeInstance a=player.m_21051_(Attributes.f_22276_);if(a==null)return;AttributeModifier old=a.m_22111_(MAX_HEALTH_ID);double expected=Math.max(0,amount);if(old==null&&expected<=0||old!=null&&Math.abs(old.m_22218_()-expected)<1.0E-6)return;float oldMaximum=Math.max(1,player.m_21233_());float fraction=Math.max(0,Math.min(1,player.m_21223_()/oldMaximum));if(old!=null)a.m_22120_(MAX_HEALTH_ID);if(expected>0)a.m_22118_(new AttributeModifier(MAX_HEALTH_ID,"Evil Third Eye maximum health",expected,AttributeModifier.Operation.MULTIPLY_TOTAL));if(player.m_21223_()>0)player.m_21153_(Math.max(1,player.m_21233_()*fraction));}
    private EvilEyeReachEvents() {}
}
