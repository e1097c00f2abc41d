// Stand-in for Minecraft's attribute modifier: id, name, amount and operation.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Minecraft's modifiers are equal when their ids match, but this stub has no equals and keeps
 * identity equality.
 */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }

    public UUID m_22209_() {
        return id;
    }

    public String m_22214_() {
        return name;
    }

    public double m_22218_() {
        return amount;
    }

    public Operation m_22217_() {
        return operation;
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }
}
