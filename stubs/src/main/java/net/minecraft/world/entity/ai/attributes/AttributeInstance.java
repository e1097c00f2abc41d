// Stand-in for Minecraft's attribute instance: base value and modifiers of one entity, value computed from them.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new java.util.HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    public void m_22125_(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.m_22209_())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.m_22209_(), modifier);
        onDirty.accept(this);
    }

    public void m_22118_(AttributeModifier modifier) {
        m_22125_(modifier);
        permanent.add(modifier.m_22209_());
    }

    public void m_22130_(AttributeModifier modifier) {
        m_22120_(modifier.m_22209_());
    }

    public void m_22120_(UUID id) {
        if (modifiers.remove(id) != null) {
            permanent.remove(id);
            onDirty.accept(this);
        }
    }

    public double m_22135_() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) value += modifier.m_22218_();
        }
        double result = value;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * modifier.m_22218_();
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0D + modifier.m_22218_();
        }
        return attribute.m_6740_(result);
    }
}
