/*
 * GeckoLib renderer for RaidBrolyEntity, registered for the client on the mod event bus. Model and
 * texture paths come from the entity's boss() value and point into the dragonminez namespace,
 * while animations load from this mod.
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dramenix.noeabosses.raid.RaidContent;

import java.util.Locale;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Mod.EventBusSubscriber(
        modid = "noeabosses",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class RaidBrolyRenderer extends GeoEntityRenderer<RaidBrolyEntity> {

    public RaidBrolyRenderer(
            EntityRendererProvider.Context context
    ) {
        super(context,new Model());
        // withScale enlarges the rendered geometry 1.9 times.
        withScale(1.9f);
        f_114477_=1.5f;
    }

    @SubscribeEvent
    public static void register(
            EntityRenderersEvent.RegisterRenderers event
    ){
        // Pairs the BROLY entity type from RaidContent with this renderer's constructor, so each
        // render context gets a new instance with its own Model.
        event.registerEntityRenderer(
                (EntityType) RaidContent.BROLY.get(),
                RaidBrolyRenderer::new
        );
    }

    private static final class Model
            extends GeoModel<RaidBrolyEntity>{

        @Override
        public ResourceLocation getModelResource(
                RaidBrolyEntity animatable
        ){
            // Resource ids are rebuilt on each call from the current boss(); a boss whose model
            // field is "x" loads geo/entity/sagas/x.geo.json from dragonminez.
            return ResourceLocation.fromNamespaceAndPath(
                    "dragonminez",
                    "geo/entity/sagas/"
                            +animatable.boss().model
                            +".geo.json"
            );
        }

        @Override
        public ResourceLocation getTextureResource(
                RaidBrolyEntity animatable
        ){
            return ResourceLocation.fromNamespaceAndPath(
                    "dragonminez",
                    "textures/entity/sagas/"
                            +animatable.boss().texture+".png"
            );
        }

        @Override
        public ResourceLocation getAnimationResource(
                RaidBrolyEntity animatable
        ){
            // Lowercases boss().name() with Locale.ROOT so the path does not vary with the system
            // locale; a name ABC maps to animations/raid_abc.animation.json.
            return ResourceLocation.fromNamespaceAndPath(
                    "noeabosses",
                    "animations/raid_"
                            +animatable.boss().name().toLowerCase(Locale.ROOT)
                            +".animation.json"
            );
        }
    }
}
