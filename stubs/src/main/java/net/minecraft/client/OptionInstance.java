// Stand-in for one game option: keeps its value
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T m_231551_() {
        return this.value;
    }

    public T get() {
        return m_231551_();
    }

    /**
     * Stores the value unchecked; the game validates it first.
     */
    public void m_231514_(T value) {
        this.value = value;
    }

    public void set(T value) {
        m_231514_(value);
    }

    @Override
    public String toString() {
        return this.caption;
    }
}
