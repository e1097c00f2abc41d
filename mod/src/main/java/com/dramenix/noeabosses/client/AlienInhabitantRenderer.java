/*
 * Renders alien inhabitants with GeckoLib as a stack of tinted texture passes over one model. The
 * nested Model picks a geometry file by sex, shows only the head-feature bones named in the
 * species anatomy, and drives the head, walk and punch poses in code. A render layer then redraws
 * the model once per texture: body pattern layers, eyes, nose, mouth, optional clothes and finally
 * the race-parts atlas. The anatomyPass flag shared by renderRecursively and renderCubesOfBone
 * makes the base passes skip feature bones and makes the last pass draw only them.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class AlienInhabitantRenderer extends GeoEntityRenderer<AlienInhabitantEntity> {
   private static final class Model extends GeoModel<AlienInhabitantEntity> {
      @Override public ResourceLocation getModelResource(AlienInhabitantEntity e) {
         return ResourceLocation.fromNamespaceAndPath("noeabosses", "geo/entity/alien_inhabitant_" + (e.female() ? "female" : "male") + ".geo.json"); }
      @Override public ResourceLocation getTextureResource(AlienInhabitantEntity e) { return body(e, 1); }
      @Override public ResourceLocation getAnimationResource(AlienInhabitantEntity e) { return ResourceLocation.fromNamespaceAndPath("noeabosses", "animations/entity/alien_inhabitant.animation.json"); }

      @Override public void setCustomAnimations(AlienInhabitantEntity e, long id, AnimationState<AlienInhabitantEntity> s) {
         super.setCustomAnimations(e, id, s); BakedGeoModel model = this.getBakedModel(this.getModelResource(e));
         // Anatomy is a "+"-joined list of bone names, such as "horns_a+ears_b". Set.of throws if
         // the same name appears twice.
         java.util.Set<String> selected = java.util.Set.of(e.species().anatomy().split("\\+"));
         // Visibility is reset on every frame from the whole tree, so a bone hidden for one
         // species cannot stay hidden for another that shares the baked model.
         for (GeoBone bone : model.topLevelBones()) visibility(bone, selected);
         CoreGeoBone head = this.getAnimationProcessor().getBone("head"); EntityModelData data = s.getData(DataTickets.ENTITY_MODEL_DATA);
         // Head pitch and yaw from the model data are in degrees and are converted to radians.
         if (head != null && data != null) { head.setRotX(data.headPitch() * (float) Math.PI / 180F); head.setRotY(data.netHeadYaw() * (float) Math.PI / 180F); }
         // The arm and leg swing is sin(limbSwing × 0.66) scaled by the swing amount and by 0.8,
         // with opposite limbs getting opposite signs.
         float walk = (float) Math.sin(s.getLimbSwing() * 0.66) * s.getLimbSwingAmount() * 0.8F;
         // sin(π·t) over the value from e.m_21324_ peaks at t = 0.5. The right arm blends from the
         // walk swing towards 1.4 radians as the punch rises, reaching 1.4 when the punch is 1.
         float punch = (float) Math.sin(Math.PI * e.m_21324_(s.getPartialTick()));
         rotation("right_arm", walk * (1F - punch) + 1.4F * punch); rotation("left_arm", -walk); rotation("right_leg", -walk); rotation("left_leg", walk);
      }
      /**
       * Only X rotation is kept. Y and Z are forced to zero, overriding any animated rotation on
       * those axes.
       */
      private void rotation(String name, float x) { CoreGeoBone b = this.getAnimationProcessor().getBone(name); if (b != null) { b.setRotX(x); b.setRotY(0); b.setRotZ(0); } }
      private void visibility(GeoBone b, java.util.Set<String> selected) {
         if (feature(b.getName())) b.setHidden(!selected.contains(b.getName()));
         else if (b.getName().startsWith("armor") || b.getName().endsWith("_layer")) b.setHidden(true);
         for (GeoBone c : b.getChildBones()) visibility(c, selected);
      }
   }
   private static ResourceLocation dmz(String path) { return ResourceLocation.fromNamespaceAndPath("dragonminez", path); }
   private static ResourceLocation body(AlienInhabitantEntity e, int layer) {
      // Only variant % 8 picks the pattern, so variant 13 uses pattern 5.
      return dmz("textures/entity/races/alien/alien_" + (e.female() ? "female" : "male") + "_" + (e.variant() % 8) + "_layer" + layer + ".png"); }
   private static boolean feature(String n) {
      return n.startsWith("horns") || n.startsWith("antennas")
            || n.startsWith("ears") || n.startsWith("majin");
   }

   private boolean anatomyPass;
   public AlienInhabitantRenderer(EntityRendererProvider.Context c) { super(c, new Model()); this.f_114477_ = 0.4F; this.addRenderLayer(new GeoRenderLayer<>(this) {
      @Override public void render(PoseStack pose, AlienInhabitantEntity e, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer ignored, float partial, int light, int overlay) {
         // Passes are drawn in order over the base layer 1. Later textures cover earlier ones, and
         // the anatomy pass comes last.
         pass(pose, e, model, buffers, body(e, 2), e.species().markings(), partial, light);
         pass(pose, e, model, buffers, body(e, 3), e.species().bone(), partial, light);
         // Patterns 3 to 7 add a skin-tinted layer 4. Only pattern 5 adds a bone-tinted layer 5 as
         // well.
         if (e.variant() % 8 >= 3) pass(pose, e, model, buffers, body(e, 4), e.species().skin(), partial, light);
         if (e.variant() % 8 == 5) pass(pose, e, model, buffers, body(e, 5), e.species().bone(), partial, light);
         // Eye set 4 is always used. Sub-layer 0 is white, sub-layers 1 and 2 take the eye colour,
         // and sub-layer 3 takes the markings colour.
         int eyes = 4; for (int layer = 0; layer < 4; layer++) pass(pose, e, model, buffers, dmz("textures/entity/races/alien/faces/alien_eye_" + eyes + "_" + layer + ".png"), layer == 0 ? 0xFFFFFF : layer == 3 ? e.species().markings() : e.species().eyes(), partial, light);
         pass(pose, e, model, buffers, dmz("textures/entity/races/alien/faces/alien_nose_0.png"), e.species().skin(), partial, light);
         pass(pose, e, model, buffers, dmz("textures/entity/races/alien/faces/alien_mouth_0.png"), e.species().skin(), partial, light);
         ResourceLocation clothes = AlienClothesTextures.texture(e); if (clothes != null) pass(pose, e, model, buffers, clothes, 0xFFFFFF, partial, light);
         anatomy(pose, e, model, buffers, partial, light); } }); }
   private void pass(PoseStack pose, AlienInhabitantEntity e, BakedGeoModel model, MultiBufferSource buffers, ResourceLocation texture, int c, float partial, int light) {
      // The colour is 0xRRGGBB split into 0..1 floats. For example, 0xFF8000 gives r 1.0, g 0.502
      // and b 0, always with alpha 1.
      RenderType type = RenderType.m_110458_(texture); reRender(model, pose, buffers, e, type, buffers.m_6299_(type), partial, light, OverlayTexture.f_118083_, ((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F, 1F); }
   @Override public RenderType getRenderType(AlienInhabitantEntity e, ResourceLocation texture, MultiBufferSource b, float partial) { return RenderType.m_110458_(texture); }

   @Override public void renderRecursively(PoseStack pose, AlienInhabitantEntity e, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, float r, float g, float b, float alpha) {
      // Outside the anatomy pass, returning here skips a feature bone and all of its children.
      if (!anatomyPass && feature(bone.getName())) return;
      if (anatomyPass && feature(bone.getName())) {
         // Horns take the bone colour and antennae the skin colour. Ears, majin parts and any
         // other feature bones take the markings colour.
         int c = bone.getName().startsWith("horn") ? e.species().bone() : bone.getName().startsWith("antennas") ? e.species().skin() : e.species().markings();
         r = ((c >> 16) & 0xFF) / 255F; g = ((c >> 8) & 0xFF) / 255F; b = (c & 0xFF) / 255F; }
      // In a non-repeat render, bones with no feature ancestor are tinted with the skin colour.
      // Feature children keep the tint of the bone above them.
      if (!repeat && !hasFeatureParent(bone)) { int c = e.species().skin(); r = ((c >> 16) & 0xFF) / 255F; g = ((c >> 8) & 0xFF) / 255F; b = (c & 0xFF) / 255F; }
      super.renderRecursively(pose, e, bone, type, buffers, buffer, repeat, partial, light, overlay, r, g, b, alpha); }
   @Override public void renderCubesOfBone(PoseStack pose, GeoBone bone, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
      // Only the cubes are dropped, and renderRecursively still descends. Feature bones nested
      // under body bones are therefore still reached in the anatomy pass.
      if (anatomyPass && !feature(bone.getName()) && !hasFeatureParent(bone)) return;
      super.renderCubesOfBone(pose, bone, out, light, overlay, r, g, b, a); }
   private void anatomy(PoseStack pose, AlienInhabitantEntity e, BakedGeoModel model, MultiBufferSource buffers, float partial, int light) {
      // The finally block clears the flag even if the pass throws. A stuck flag would hide every
      // feature bone and draw only features in all later renders.
      anatomyPass = true; try { pass(pose, e, model, buffers, dmz("textures/entity/races/raceparts.png"), 0xFFFFFF, partial, light); } finally { anatomyPass = false; }
   }
   private static boolean hasFeatureParent(GeoBone bone) { for (GeoBone p = bone.getParent(); p != null; p = p.getParent()) if (feature(p.getName())) return true; return false; }
}
