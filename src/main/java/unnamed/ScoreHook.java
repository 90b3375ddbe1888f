/*
 * Declares a single reset callback that takes one int value.
 */
package unnamed;

public interface ScoreHook {
   void reset(int value);
}
