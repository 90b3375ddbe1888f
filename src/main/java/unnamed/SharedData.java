/*
 * A final class with no members, kept as an empty type.
 */
package unnamed;

public final class SharedData {
}
