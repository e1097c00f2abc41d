// Stand-in for the host mod's master NPC: a named, animated trainer; right-clicked on the client, it opens its dialogue, and Enma returns a dead player to life
package com.dragonminez.common.init.entities;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.BabaReviveService;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class MastersEntity extends PathfinderMob implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    protected String masterName = "";
    private float scaleVal = 1.0F;

    public MastersEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100.0D);
    }

    public String getMasterName() {
        return this.masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    /** The id its dialogue is written under. */
    protected String dialogueId() {
        return this.masterName;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!m_9236_().m_5776_()) {
            if ("enma".equals(this.masterName) && player instanceof ServerPlayer dead
                    && StatsProvider.get(StatsCapability.INSTANCE, dead).map(stats -> !stats.getStatus().isAlive()).orElse(false)) {
                BabaReviveService.handleEnmaReturn(dead);
                return InteractionResult.SUCCESS;
            }
            return super.m_6071_(player, hand);
        }
        Minecraft.m_91087_().m_91152_(new NpcDialogueScreen(dialogueId(), m_19879_()));
        return InteractionResult.SUCCESS;
    }

    public void setScaleVal(float scale) {
        this.scaleVal = scale;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
