package measurement.internal;

import com.google.android.gms.internal.measurement.w3_2;

/**
 * Type used to represent generated extensions of a containing message type.
 */
public class GeneratedExtension<ContainingType extends w3_2, Type> {
}
