// Stand-in for the host mod's skin layer gatherer: the body textures and tints of a player's race, body preset and form, handed one by one to the skin layer; textures are named, not drawn
package com.dragonminez.client.util;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import java.util.Locale;
import java.util.function.BiConsumer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class SkinGathererProvider {
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    private static final float[] SHADOW = {0.0F, 0.0F, 0.0F};

    public static String modelFamily(String customModel) {
        if (customModel == null || customModel.isEmpty()) return "human";
        String model = customModel.toLowerCase(Locale.ROOT);
        int split = model.indexOf('_');
        return split < 0 ? model : model.substring(0, split);
    }

    /** Every body layer of the player, base skin first, then the race's layers, the android overlays and the form's extra layer. */
    public void gatherBodyLayers(AbstractClientPlayer player, StatsData stats, float partialTick,
                                 BiConsumer<ResourceLocation, float[]> layers) {
        Character character = stats.getCharacter();
        if (rendersPlayerSkin(character)) {
            layers.accept(player.m_108560_(), WHITE);
        } else {
            float[] primary = character.getRgbBodyColor();
            float[] secondary = character.getRgbBodyColor2();
            float[] detail = character.getRgbBodyColor3();
            layers.accept(texture(character.getRaceName(), baseLook(character)), primary);
            resolveRaceBody(character, character.getActiveForm(), new float[][] {primary, secondary, detail}, layers);
        }
        gatherAndroidLayers(player, stats, partialTick, layers);
        FormConfig.FormData form = character.getActiveFormData();
        if (form != null) emitExtraFormLayer(layers, character.getActiveForm(), form);
    }

    /** Only the human and Saiyan base preset wears the player's own skin. */
    public static boolean rendersPlayerSkin(Character character) {
        String race = character.getRaceName();
        return ("human".equalsIgnoreCase(race) || "saiyan".equalsIgnoreCase(race)) && character.getBodyType() == 0;
    }

    /** The body's three tints, with the Namekian detail taken from the hair slot. */
    public static float[][] resolveBodyColors(Character character) {
        float[] detail = "namekian".equalsIgnoreCase(character.getRaceName()) ? character.getRgbHairColor() : character.getRgbBodyColor3();
        return new float[][] {character.getRgbBodyColor(), character.getRgbBodyColor2(), detail};
    }

    public String baseLook(Character character) {
        return "body_" + character.getBodyType();
    }

    public void resolveRaceBody(Character character, String form, float[][] colors, BiConsumer<ResourceLocation, float[]> layers) {
        float[][] resolved = resolveBodyColors(character);
        String race = character.getRaceName().toLowerCase(Locale.ROOT);
        String texture = race + "_" + character.getBodyType();
        switch (race) {
            case "namekian" -> resolveBodyNamekian(character, layers);
            case "frostdemon" -> resolveBodyFrostDemon(character, texture, colors[0], resolved[0], resolved[1], resolved[2], layers);
            case "bioandroid" -> resolveBodyBioAndroid(character, texture, colors[0], resolved[0], resolved[1], resolved[2], layers);
            case "majin" -> resolveBodyMajin(character, layers);
            default -> resolveBodyHumanSaiyan(character, layers);
        }
    }

    public void resolveBodyHumanSaiyan(Character character, BiConsumer<ResourceLocation, float[]> layers) {
        if (character.isHasSaiyanTail()) layers.accept(texture(character.getRaceName(), "tail1"), character.getRgbHairColor());
        if (character.getBodyType() > 0) acceptWithShadow(layers, texture(character.getRaceName(), "body_detail"), character.getRgbBodyColor2());
    }

    public void resolveBodyNamekian(Character character, BiConsumer<ResourceLocation, float[]> layers) {
        acceptWithShadow(layers, texture("namekian", "namekian_" + character.getBodyType() + "_layer2"), character.getRgbBodyColor2());
        acceptWithShadow(layers, texture("namekian", "namekian_" + character.getBodyType() + "_layer3"), character.getRgbHairColor());
    }

    public void resolveBodyFrostDemon(Character character, String texture, float[] bodyPrimary, float[] configured, float[] styled,
                                      float[] hair, BiConsumer<ResourceLocation, float[]> layers) {
        String form = character.getActiveForm();
        String look = form == null || form.isEmpty() ? texture : texture + "_" + form;
        acceptWithShadow(layers, texture("frostdemon", look + "_layer2"), configured);
        acceptWithShadow(layers, texture("frostdemon", look + "_layer3_" + character.getBodyType()), styled);
        acceptWithShadow(layers, texture("frostdemon", look + "_layer5"), hair);
        FormConfig.FormData data = character.getActiveFormData();
        if (data != null) emitFrostDemonFormLayers(layers, look, data);
    }

    public void resolveBodyBioAndroid(Character character, String texture, float[] bodyPrimary, float[] configured, float[] styled,
                                      float[] hair, BiConsumer<ResourceLocation, float[]> layers) {
        String group = character.getActiveFormGroup();
        String form = character.getActiveForm();
        String look = form == null || form.isEmpty() ? texture : texture + "_" + group + "_" + form;
        acceptWithShadow(layers, texture("bioandroid", look + "_layer2_" + character.getBodyType()), configured);
        acceptWithShadow(layers, texture("bioandroid", look + "_layer4"), styled);
        acceptWithShadow(layers, texture("bioandroid", look + "_layer5"), hair);
    }

    public void resolveBodyMajin(Character character, BiConsumer<ResourceLocation, float[]> layers) {
        String form = character.getActiveForm();
        String look = "majin_" + character.getBodyType() + (form == null || form.isEmpty() ? "" : "_" + form);
        acceptWithShadow(layers, texture("majin", look + "_layer2"), character.getRgbBodyColor2());
    }

    /** The metal core layers of a frost demon form, each faded in with its tint. */
    public void emitFrostDemonFormLayers(BiConsumer<ResourceLocation, float[]> layers, String look, FormConfig.FormData form) {
        if (form.getRgbBodyColor1() != null) emitFadingLayer(layers, "metalcore_1", texture("frostdemon", look + "_metalcore_1"), form.getRgbBodyColor1());
        if (form.getRgbBodyColor2() != null) emitFadingLayer(layers, "metalcore_2", texture("frostdemon", look + "_metalcore_2"), form.getRgbBodyColor2());
    }

    public void emitFadingLayer(BiConsumer<ResourceLocation, float[]> layers, String layerName, ResourceLocation texture, float[] color) {
        layers.accept(texture, color);
    }

    /** The android and cyborg body overlays of an android character. */
    public void gatherAndroidLayers(AbstractClientPlayer player, StatsData stats, float partialTick,
                                    BiConsumer<ResourceLocation, float[]> layers) {
        if (stats.getCharacter().getRaceName().toLowerCase(Locale.ROOT).contains("android")
                && !"bioandroid".equalsIgnoreCase(stats.getCharacter().getRaceName())) {
            layers.accept(texture("android", "cyborg_parts"), WHITE);
        }
    }

    /** A form that colours the body gets its own layer over the race's. */
    public void emitExtraFormLayer(BiConsumer<ResourceLocation, float[]> layers, String formName, FormConfig.FormData form) {
        if (form.getRgbBodyColor1() != null) layers.accept(texture("forms", formName), form.getRgbBodyColor1());
    }

    /** The layer, then its shadow pass. */
    public static void acceptWithShadow(BiConsumer<ResourceLocation, float[]> layers, ResourceLocation texture, float[] color) {
        layers.accept(texture, color);
        layers.accept(ResourceLocation.fromNamespaceAndPath(texture.m_135827_(), texture.m_135815_().replace(".png", "_shadow.png")), SHADOW);
    }

    private static ResourceLocation texture(String race, String name) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/entity/races/" + race.toLowerCase(Locale.ROOT) + "/" + name.toLowerCase(Locale.ROOT) + ".png");
    }
}
