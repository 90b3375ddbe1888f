/*
 * Holds one PackedString, created fresh with each holder.
 */
package unnamed;

public final class ResourceHolder {

    public ResourceHolder() {
        this.store = new  PackedString();
    }
    public PackedString store;
}
