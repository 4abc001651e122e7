/*
 * Abstract generic map base that adds no members to k2_2.
 */
package measurement.internal;

import com.google.android.gms.internal.measurement.k2_2;

public abstract class ProtoMapBase<K, V> extends k2_2<K, V> {}
