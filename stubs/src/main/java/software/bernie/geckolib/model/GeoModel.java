// Stand-in for GeckoLib's model: the model, texture and animation ids of an animatable; its baked model from the cache
package software.bernie.geckolib.model;

import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.loading.object.BakedAnimations;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.loadModel(location);
        if (model != this.currentModel) {
            this.processor.setActiveModel(model.topLevelBones());
            this.currentModel = model;
        }
        return this.currentModel;
    }

    public Optional<GeoBone> getBone(String name) {
        CoreGeoBone bone = this.processor.getBone(name);
        return bone instanceof GeoBone geoBone ? Optional.of(geoBone) : Optional.empty();
    }

    public Animation getAnimation(T animatable, String name) {
        ResourceLocation location = getAnimationResource(animatable);
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(location);
        if (animations == null) {
            throw new IllegalArgumentException("Unable to find animation file: " + location);
        }
        return animations.getAnimation(name);
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return this.processor;
    }

    /**
     * Runs each controller's state handler directly and then the custom hook; unlike GeckoLib, it
     * keeps no animation clock, does not skip repeat renders of the same tick and never ticks the
     * processor, so bones are not posed from keyframes.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.handleAnimationState(animationState);
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
