// Stand-in for the game's render type: a named render state with its vertex format and mode
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_TEXTURE = new ConcurrentHashMap<>();
    private static final RenderType SOLID = m_173215_("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 2097152, true, false, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType CUTOUT = m_173215_("cutout", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 131072, true, false, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType TRANSLUCENT = m_173215_("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 2097152, true, true, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType LINES = m_173215_("lines", DefaultVertexFormat.f_85816_, VertexFormat.Mode.LINES, 256, false, false, CompositeState.m_110628_().m_110691_(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType textured(String kind, ResourceLocation texture, boolean translucent) {
        // Every textured kind gets the same state here: its texture, the default shader and no
        // transparency. In the game, each kind has its own shader, transparency, culling and
        // lighting, so translucent kinds blend there but not here.
        return BY_TEXTURE.computeIfAbsent(kind + ":" + texture, key -> m_173215_(kind, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, translucent, CompositeState.m_110628_()
                        .m_173290_(new TextureStateShard(texture, false, false)).m_110691_(true)));
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("entity_solid", texture, false);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("entity_cutout_no_cull", texture, false);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture, true);
    }

    public static RenderType m_110464_(ResourceLocation texture) {
        return textured("entity_translucent_cull", texture, true);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture, true);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return textured("eyes", texture, true);
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return textured("entity_decal", texture, false);
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    public VertexFormat.Mode m_173186_() {
        return this.mode;
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // The composite state is kept but never applied here, unlike the game, where drawing
            // with a render type runs the setup and clear of each of its shards.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final boolean outline;

        CompositeState(EmptyTextureStateShard textureState, ShaderStateShard shaderState,
                TransparencyStateShard transparencyState, boolean outline) {
            this.textureState = textureState;
            this.shaderState = shaderState;
            this.transparencyState = transparencyState;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = RenderStateShard.f_110147_;
            private ShaderStateShard shaderState = RenderStateShard.f_173096_;
            private TransparencyStateShard transparencyState = RenderStateShard.f_110134_;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard textureState) {
                this.textureState = textureState;
                return this;
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shaderState) {
                this.shaderState = shaderState;
                return this;
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard transparencyState) {
                this.transparencyState = transparencyState;
                return this;
            }

            /**
             * Depth test, cull, lightmap, overlay and write mask shards are dropped by this
             * builder, unlike the game's, which keeps each one in the built state.
             */
            public CompositeStateBuilder m_110663_(DepthTestStateShard depthTestState) {
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard cullState) {
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard lightmapState) {
                return this;
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard overlayState) {
                return this;
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMaskState) {
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this.textureState, this.shaderState, this.transparencyState, outline);
            }
        }
    }
}
