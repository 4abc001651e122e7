/*
 * Declares one getter for the maximum number of bundles per iteration.
 */
package measurement.internal;

public interface MaxBundlesSource {

  long getMaxBundlesPerIteration();
}
