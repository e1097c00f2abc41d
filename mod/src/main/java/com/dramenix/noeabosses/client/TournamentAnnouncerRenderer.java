/*
 * Renders the tournament announcer as a mob with a PlayerModel built from a vanilla model layer
 * and a shadow radius of 0.5, then sets six model-part flags to true in the constructor. Both
 * overrides ignore their entity argument and return constants, so every announcer renders the same
 * way.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class TournamentAnnouncerRenderer extends MobRenderer<TournamentAnnouncerEntity, PlayerModel<TournamentAnnouncerEntity>> {

    /**
     * One texture is shared by every announcer instance, so all of them look identical.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/tournament_announcer.png");

    public TournamentAnnouncerRenderer(EntityRendererProvider.Context context) {
        // The false argument to PlayerModel selects the wide-arm model rather than the slim one.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // Show all outer skin layers.
        this.f_115290_.f_102809_.f_104207_ = true;
        this.f_115290_.f_103378_.f_104207_ = true;
        this.f_115290_.f_103374_.f_104207_ = true;
        this.f_115290_.f_103375_.f_104207_ = true;
        this.f_115290_.f_103376_.f_104207_ = true;
        this.f_115290_.f_103377_.f_104207_ = true;
    }

    @Override
    public ResourceLocation m_5478_(TournamentAnnouncerEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean m_6512_(TournamentAnnouncerEntity entity) {
        // Returns true for every entity, whatever its state.
        return true;
    }
}
