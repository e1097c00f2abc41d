// Stand-in for the game's shader: keeps its name, format and the uniforms set on it
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = vertexFormat;
    }

    ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    /**
     * Unknown names make a new uniform here; the game gives null for uniforms the shader lacks.
     */
    public Uniform m_173348_(String name) {
        return this.uniformMap.computeIfAbsent(name, Uniform::new);
    }

    public Uniform m_173356_(String name) {
        return m_173348_(name);
    }

    public void m_173363_() {
    }

    @Override
    public void close() {
    }
}
