// Stand-in for the host mod's transformation outline shaders: each frame, the outline shader each player's form asks for and the mask colours of the outlined entity, kept by entity; no shader runs
package com.dragonminez.client.render.shader;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TransformationPostShaderManager {
    private static final Map<Integer, String> ACTIVE_SHADERS = new HashMap<>();
    private static final Map<Integer, MaskData> MASKS = new HashMap<>();

    public record MaskData(float primaryRed, float primaryGreen, float primaryBlue, float secondaryRed, float secondaryGreen,
                           float secondaryBlue) {
    }

    static final class ShaderUniformState {
        private final float[] primary;
        private final float[] secondary;
        private final float thickness;

        private ShaderUniformState(float primaryRed, float primaryGreen, float primaryBlue, float secondaryRed, float secondaryGreen,
                                   float secondaryBlue, float thickness) {
            this.primary = new float[] {primaryRed, primaryGreen, primaryBlue};
            this.secondary = new float[] {secondaryRed, secondaryGreen, secondaryBlue};
            this.thickness = thickness;
        }
    }

    static final class ResolvedShaderConfig {
        private final String id;
        private final ShaderUniformState uniforms;

        private ResolvedShaderConfig(String id, ShaderUniformState uniforms) {
            this.id = id;
            this.uniforms = uniforms;
        }
    }

    /** One frame's outline pass over the players in view. */
    public static void render(Iterable<? extends Player> players) {
        ACTIVE_SHADERS.clear();
        MASKS.clear();
        for (Player player : players) {
            ResolvedShaderConfig config = resolveActiveShaderConfig(player);
            if (config == null) continue;
            ACTIVE_SHADERS.put(player.m_19879_(), config.id);
            MaskData mask = getEntityMaskData(player);
            if (mask != null) MASKS.put(player.m_19879_(), mask);
        }
    }

    /** The outline shader drawn around an entity in the last frame, or null. */
    public static String getActiveShader(Entity entity) {
        return ACTIVE_SHADERS.get(entity.m_19879_());
    }

    /** The mask colours of an entity's outline in the last frame, or null. */
    public static MaskData getMask(Entity entity) {
        return MASKS.get(entity.m_19879_());
    }

    /** The outline the player's active form configures, or null without one. */
    static ResolvedShaderConfig resolveActiveShaderConfig(Player player) {
        FormConfig.FormData.OutlineShaderConfig outline = outline(player);
        if (outline == null) return null;
        float[] primary = Character.rgb(outline.getPrimaryColor());
        float[] secondary = Character.rgb(outline.getSecondaryColor());
        Character character = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getCharacter();
        return new ResolvedShaderConfig("dragonminez:" + character.getActiveFormGroup() + "_" + character.getActiveForm(),
                new ShaderUniformState(primary[0], primary[1], primary[2], secondary[0], secondary[1], secondary[2],
                        (float) outline.getOutlineThickness()));
    }

    /** The mask colours of an outlined player's form, or null when the entity has no outline. */
    public static MaskData getEntityMaskData(Entity entity) {
        FormConfig.FormData.OutlineShaderConfig outline = entity instanceof Player player ? outline(player) : null;
        if (outline == null) return null;
        float[] primary = Character.rgb(outline.getPrimaryColor());
        float[] secondary = Character.rgb(outline.getSecondaryColor());
        return new MaskData(primary[0], primary[1], primary[2], secondary[0], secondary[1], secondary[2]);
    }

    private static FormConfig.FormData.OutlineShaderConfig outline(Player player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        FormConfig.FormData form = stats == null ? null : stats.getCharacter().getActiveFormData();
        FormConfig.FormData.OutlineShaderConfig outline = form == null ? null : form.getOutlineShader();
        return outline != null && outline.isEnabled() ? outline : null;
    }
}
