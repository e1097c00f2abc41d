// Stand-in for the host mod's client events: a pending request to reopen character creation; the host mod's masters and saga fighters drawn with its GeckoLib renderers; players drawn with the mod's player renderer instead of the game's, the hand with the mod's hand renderer, and after the world the queued auras and the form outlines
package com.dragonminez.client.events;

import com.dragonminez.client.init.entities.renderer.MasterEntityRenderer;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRenderHand;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.TransformationPostShaderManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.RegistryObject;
import org.joml.Matrix4f;

public class ForgeClientEvents {
    private static boolean characterCreationReopenRequested;
    private static DMZPlayerRenderer<AbstractClientPlayer> playerRenderer;
    private static final DMZRenderHand HAND_RENDERER = new DMZRenderHand();

    public static void requestCharacterCreationReopen() {
        characterCreationReopenRequested = true;
    }

    /** Each master type is drawn with the masters renderer, each saga fighter type with the saga renderer (on the mod bus). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        for (Field field : MainEntities.class.getFields()) {
            if (!(field.getGenericType() instanceof ParameterizedType holder)
                    || !(holder.getActualTypeArguments()[0] instanceof ParameterizedType type)
                    || !(type.getActualTypeArguments()[0] instanceof Class<?> entity)) continue;
            EntityType entityType;
            try {
                entityType = ((RegistryObject<EntityType<?>>) field.get(null)).get();
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
            if (MastersEntity.class.isAssignableFrom(entity)) event.registerEntityRenderer(entityType, MasterEntityRenderer::new);
            else if (DBSagasEntity.class.isAssignableFrom(entity)) event.registerEntityRenderer(entityType, DBSagasRenderer::new);
        }
    }

    /** The renderer players are drawn with, once one was drawn. */
    public static DMZPlayerRenderer<AbstractClientPlayer> playerRenderer() {
        return playerRenderer;
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        event.setCanceled(true);
        if (playerRenderer == null) {
            Minecraft minecraft = Minecraft.m_91087_();
            playerRenderer = new DMZPlayerRenderer<>(new EntityRendererProvider.Context(minecraft.m_91290_(), minecraft.m_167973_(),
                    minecraft.f_91062_), new DMZPlayerModel<>("", ""));
        }
        playerRenderer.render(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight());
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getHand() != InteractionHand.MAIN_HAND || minecraft.f_91074_ == null) return;
        if (minecraft.m_91290_().getSkinMap().get(minecraft.f_91074_.m_108564_()) instanceof PlayerRenderer renderer) {
            PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
            HAND_RENDERER.renderHand(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), minecraft.f_91074_,
                    model.f_102811_);
        }
        if (minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
            AuraRenderer.renderShaderFirstPersonAura(minecraft.f_91074_, event.getPartialTick(), event.getPoseStack(), minecraft,
                    new Matrix4f());
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            AuraRenderer.renderQueued(event.getProjectionMatrix(), event.getPoseStack(), event.getPartialTick());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && minecraft.f_91073_ != null) {
            TransformationPostShaderManager.render(minecraft.f_91073_.m_6907_());
        }
    }
}
