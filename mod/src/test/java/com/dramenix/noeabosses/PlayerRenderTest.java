/*
 * Checks what the client draws of the player after the server changes its character data. Each
 * change is synced to the client and a line is played so frames are rendered. The test then reads
 * the render types the buffer source recorded, the hidden flags of bones in the baked GeckoLib
 * model, and the y scale of the renderer's transform. Setup saves the race and V090Data; teardown
 * clears the active form, turns the evil eye off, restores and syncs the data and renders again.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.events.ForgeClientEvents;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.List;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** What the mod's rendering mixins decide shows in the next frame the game draws of the player. */
class PlayerRenderTest {
    /**
     * Saved in setUp and put back in restore, along with the race and the V090Data snapshot in the
     * next fields.
     */
    private ServerPlayer player;
    private Character character;
    private String race;
    private V090Data before;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        character = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getCharacter();
        race = character.getRace();
        before = V090Data.fromTag(V090Data.get(player).toTag(true));
    }

    @AfterEach
    void restore() {
        character.clearActiveForm();
        GameSession.play("/noea demon evil_eye off");
        character.setRace(race);
        V090Data.save(player, before);
        // Saving alone changes only the server, so the restored data is also synced to the client
        // before the last render.
        V090Network.sync(player, before);
        show();
    }

    /** The character as the server just changed it, sent to the client, and the frames of the next line. */
    private void show() {
        // The stats packet goes out first so the client has the new character when the played line
        // renders its frames.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("/noea help");
    }

    private static List<RenderType> drawn() {
        // The render types recorded by the client's main buffer source during the frames just
        // drawn.
        return GameSession.get().minecraft().m_91269_().m_110104_().drawn();
    }

    private static boolean hidden(String bone) {
        // Looks up the model the player renderer uses for the client player, then the named bone;
        // a missing bone fails with the model's location.
        ResourceLocation model = ForgeClientEvents.playerRenderer().getGeoModel().getModelResource(Minecraft.m_91087_().f_91074_);
        return GeckoLibCache.getBakedModels().get(model).getBone(bone).orElseThrow(() -> new AssertionError(model)).isHidden();
    }

    private static float drawnScale() {
        // The y component of the scale in the player renderer's transform for the last drawn
        // player.
        return ForgeClientEvents.playerRenderer().getEntityRenderTranslations().getScale(new Vector3f()).y();
    }

    @Test
    void theEvilEyeFormGrowsTheDrawnPlayerWithTheEyeOnItsFace() {
        // Race demon is synced before the evil eye is turned on and the form level is set to 2.
        character.setRace("demon");
        show();
        GameSession.play("/noea demon evil_eye on");
        GameSession.play("/noea test data evil_eye_form Tester 2");

        float grown = drawnScale();
        assertTrue(drawn().contains(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("noeabosses",
                "textures/entity/evil_third_eye_face.png"))), drawn().toString());

        GameSession.play("/noea demon evil_eye off");
        // Turning the eye off leaves the normal size, so the grown scale is four times it.
        assertEquals(4.0F, grown / drawnScale(), 1.0e-4F);
        assertFalse(drawn().contains(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("noeabosses",
                "textures/entity/evil_third_eye_face.png"))));
    }

    @Test
    void gammaWearsItsPaletteCapeAndDropsTheOuterSkin() {
        character.setRace("human");
        character.setActiveForm("androidforms", "gamma");
        show();

        RenderType cape = RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath("noeabosses",
                "textures/gamma/cape/" + GammaPalette.name(GammaData.get(Minecraft.m_91087_().f_91074_).gammaCapeColor) + ".png"));
        // While the gamma form is active, the outer skin bone is hidden and the cape is drawn;
        // clearing the form reverses both.
        assertTrue(hidden("body_layer"));
        assertTrue(drawn().contains(cape), drawn().toString());

        character.clearActiveForm();
        show();
        assertFalse(drawn().contains(cape));
        assertFalse(hidden("body_layer"));
    }

    @Test
    void aRecoveringPotaraFusionAddsTheGodLayerToTheAuraAndDropsTheOwnSkinAndEarrings() {
        RenderType god = RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/aura/god.png"));
        RenderType kakarot = RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/aura/kakarot.png"));
        RenderType earrings = RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/accessories.png"));
        character.setRace("human");
        // A permanent aura draws the kakarot aura at once, without any power-up step.
        StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getStatus().setPermanentAura(true);
        show();
        assertTrue(drawn().contains(kakarot), drawn().toString());
        assertTrue(drawn().contains(earrings));
        assertFalse(drawn().contains(god));
        assertFalse(hidden("body_layer"));

        V090Data fused = V090Data.get(player);
        // Recovery together with fusion type potara adds the god aura layer, drops the earrings
        // and hides the outer skin bone.
        fused.fusionRecovery = true;
        fused.activeFusionType = "potara";
        V090Data.save(player, fused);
        V090Network.sync(player, fused);
        show();
        assertTrue(drawn().contains(god), drawn().toString());
        assertFalse(drawn().contains(earrings));
        assertTrue(hidden("body_layer"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theMasterAFusionMergedIsDrawnSeeThrough() {
        MastersEntity goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        // The master hovers 3 blocks east of the player so it stays in view of the rendered
        // frames.
        goku.m_20242_(true);
        player.m_284548_().m_7967_(goku);
        try {
            show();
            Minecraft minecraft = Minecraft.m_91087_();
            // The client's copy of the entity is found by network id, since the renderer is looked
            // up for client entities.
            MastersEntity seen = (MastersEntity) minecraft.f_91073_.m_6815_(goku.m_19879_());
            // The merged look is the master's own texture drawn with this render type, which is
            // not drawn before the fusion.
            RenderType merged = RenderType.m_110473_(((GeoEntityRenderer<MastersEntity>) minecraft.m_91290_().m_114382_(seen))
                    .getTextureLocation(seen));
            assertFalse(drawn().contains(merged), drawn().toString());

            V090Data fused = V090Data.get(player);
            fused.fusionRecovery = true;
            // The fusion master is the spawned Goku's UUID, so that entity is the one drawn with
            // the merged type.
            fused.activeFusionMasterUuid = goku.m_20148_().toString();
            V090Data.save(player, fused);
            V090Network.sync(player, fused);
            show();
            assertTrue(drawn().contains(merged), drawn().toString());
        } finally {
            goku.m_146870_();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFighterTurningIntoCandyShrinks() {
        DBSagasEntity bandit = MainEntities.BANDIT.get().m_20615_(player.m_284548_());
        bandit.m_6034_(player.m_20185_() - 3, player.m_20186_(), player.m_20189_());
        // AI is turned off so the bandit stays where it was placed while the frames are compared.
        bandit.m_21557_(true);
        player.m_284548_().m_7967_(bandit);
        try {
            show();
            Minecraft minecraft = Minecraft.m_91087_();
            DBSagasEntity seen = (DBSagasEntity) minecraft.f_91073_.m_6815_(bandit.m_19879_());
            GeoEntityRenderer<DBSagasEntity> renderer = (GeoEntityRenderer<DBSagasEntity>) minecraft.m_91290_().m_114382_(seen);
            float whole = renderer.getEntityRenderTranslations().getScale(new Vector3f()).y();

            // The conversion starts at the current game time.
            V095Network.syncCandyConversion(bandit, new CandyConversionS2CPacket(bandit.m_19879_(), player.m_284548_().m_46467_(), 36));
            show();
            float shrunk = renderer.getEntityRenderTranslations().getScale(new Vector3f()).y();
            // The scale after the conversion must fall below 90% of the starting scale.
            assertTrue(shrunk < 0.9F * whole, whole + " " + shrunk);
        } finally {
            bandit.m_146870_();
        }
    }

    @Test
    void aGammaCapeLeavesNoSleeveOnTheFirstPersonHand() {
        RenderType sleeve = RenderType.m_110458_(new ResourceLocation("noeabosses:textures/gamma/cape/white.png"));
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(GammaArmorItems.CAPE.get()));
        try {
            show();
            List<RenderType> drawn = drawn();
            // The first-person hand is the last draw with the player's skin type, so no white cape
            // type may come after it.
            int hand = drawn.lastIndexOf(RenderType.m_110458_(Minecraft.m_91087_().f_91074_.m_108560_()));
            assertTrue(hand >= 0, drawn.toString());
            assertFalse(drawn.subList(hand + 1, drawn.size()).contains(sleeve), drawn.toString());
        } finally {
            // Puts back whatever chest item the player wore before the cape.
            player.m_8061_(EquipmentSlot.CHEST, chest);
        }
    }
}
