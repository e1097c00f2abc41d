// Stand-in for GeckoLib's EntityModelData: entity data for a frame
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
