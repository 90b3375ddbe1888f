/*
 * Mutable integer holder whose value starts at 1 rather than 0.
 */
package unnamed;

public final class Counter {
    public Counter() {
        value = 1;
    }
    public int value;
}
