/*
 * A public interface that declares no methods and no constants.
 */
package unnamed;

public interface Tuning {
}
