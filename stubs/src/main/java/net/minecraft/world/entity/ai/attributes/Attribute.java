// Stand-in for Minecraft's entity attribute: a default value and a description id.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double m_22082_() {
        return defaultValue;
    }

    public double m_6740_(double value) {
        return value;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
