// Stand-in for Minecraft's attribute map of one entity: the instances created from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        // Each instance gets a change callback that does nothing here, while Minecraft's map
        // records changed instances for syncing.
        return instances.computeIfAbsent(attribute, a -> supplier.m_22250_(instance -> { }, a));
    }

    public boolean m_22171_(Attribute attribute) {
        return m_22146_(attribute) != null;
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        return instance != null ? instance.m_22135_() : supplier.m_22253_(attribute);
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        return instance != null ? instance.m_22115_() : supplier.m_22253_(attribute);
    }
}
