/*
 * Holds a value meant to be read once: consume returns the current value, marks it consumed and
 * resets it to the default, while setValue stores a new value and clears the flag.
 */
package de.teldatix.android.eyeguidecf.util.holder;

public final class ConsumableValue<T> {
    private final T defaultValue;
    private T value;
    private boolean consumed = false;

    public ConsumableValue(T defaultValue) {
        this.defaultValue = defaultValue;
        value = defaultValue;
        consumed = false;
    }

    public void setValue(T value) {
        this.value = value;
        this.consumed = false;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public T consume() {
        T result = value;
        consumed = true;
        value = defaultValue;
        return result;
    }
}
