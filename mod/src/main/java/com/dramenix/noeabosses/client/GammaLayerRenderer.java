/*
 * Supplies the Gamma suit overlay textures and their tints to a caller's consumer, one texture and
 * RGB triple per call. emit draws its colours from one of two sources. A created custom form
 * design has its colours used directly. Otherwise the player's GammaData palette indices go
 * through color, and a chest number texture may be added. emit returns false and emits nothing
 * when the player is in neither kind of Gamma form, and GammaFinLayer reuses color for its helmet
 * tint.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.GammaData;
import com.dramenix.noeabosses.GammaPalette;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.BiConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class GammaLayerRenderer {
    private static final ResourceLocation CHEST = texture("chestplate.png");
    private static final ResourceLocation PANTS = texture("pants.png");
    private static final ResourceLocation GLOVES_BOOTS = texture("glovesandboots.png");
    private static final ResourceLocation HELMET = texture("mask.png");
    private static final ResourceLocation BELT = texture("belt.png");
    /**
     * The static block fills this with numbers/0.png to numbers/9.png; value 10, which the
     * customizer shows as None, has no entry.
     */
    private static final ResourceLocation[] NUMBERS = new ResourceLocation[10];
    /**
     * Sixteen entries, matching the 16-step wrap the customizer uses for every colour field.
     */
    private static final int[] COLORS = {0xF9FFFE,0xF9801D,0xC74EBD,0x3AB3DA,0xFED83D,0x80C71F,0xF38BAA,0x474F52,0x9D9D97,0x169C9C,0x8932B8,0x3C44AA,0x835432,0x5E7C16,0xB02E26,0x1D1D21};

    static { for (int i = 0; i < NUMBERS.length; i++) NUMBERS[i] = texture("numbers/" + i + ".png"); }
    private GammaLayerRenderer() {}

    /** Emits the tinted Gamma suit layers; returns false when the player is not in a Gamma form. */
    public static boolean emit(BiConsumer<ResourceLocation, float[]> consumer, AbstractClientPlayer player, FormConfig.FormData form) {
        if (consumer == null || player == null || form == null) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean createdGamma = stats != null && CustomFormVisualIdentity.gamma(stats)
                && CustomFormService.isActive(stats.getCharacter());
        // A created Gamma skips the form name check; otherwise only forms whose name starts with
        // gamma get the suit.
        if (!createdGamma && (form.getName() == null || !form.getName().startsWith("gamma"))) return false;
        // This path emits no chest number texture.
        if (createdGamma) {
            CustomFormDesign design = CustomFormVisualIdentity.design(stats.getCharacter());
            consumer.accept(CHEST, CustomFormService.rgb(design.bodyColor()));
            consumer.accept(PANTS, CustomFormService.rgb(design.bodyColor()));
            consumer.accept(GLOVES_BOOTS, CustomFormService.rgb(design.bodyColor2()));
            consumer.accept(HELMET, CustomFormService.rgb(design.hairColor()));
            consumer.accept(BELT, CustomFormService.rgb(design.bodyColor3()));
            return true;
        }
        GammaData data = GammaData.get(player);
        consumer.accept(CHEST, color(data.gammaBodyColor));
        consumer.accept(PANTS, color(data.gammaBodyColor));
        consumer.accept(GLOVES_BOOTS, color(data.gammaGloveColor));
        consumer.accept(HELMET, color(data.gammaHelmetColor));
        consumer.accept(BELT, color(data.gammaBeltColor));
        // Out-of-range values, such as the customizer's None value of 10, add no number texture.
        if (data.gammaChestNumber >= 0 && data.gammaChestNumber < NUMBERS.length)
            consumer.accept(NUMBERS[data.gammaChestNumber], color(data.gammaNumberColor));
        return true;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gamma/parts/" + name);
    }
    /**
     * Shifts out each byte of the packed colour and divides by 255. For 0x336699 that gives
     * 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6. The index passes through
     * GammaPalette.clamp before the lookup.
     */
    public static float[] color(int index) {
        int rgb = COLORS[GammaPalette.clamp(index, COLORS.length)];
        return new float[]{((rgb >> 16) & 255) / 255F, ((rgb >> 8) & 255) / 255F, (rgb & 255) / 255F};
    }
}
