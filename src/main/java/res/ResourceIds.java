/*
 * Holds four int identifiers set in a static initializer, so they are not compile-time constants
 * and are read at run time.
 */
package res;

public final class ResourceIds {
    public static final int resId1;
    public static final int resId2;
    public static final int resId3;
    public static final int resId4;

    static {
        resId1 = 2131689477;
        resId2 = 2131689875;
        resId3 = 2131689887;
        resId4 = 2131689888;
    }
}
