/*
 * Static handle on the Kotlin object's instance for Java callers.
 */
package support;

/** The Java callers' name for helper.AndroidNetHelper. */
public final class AndroidNetHelper {
    public static final helper.AndroidNetHelper INSTANCE = helper.AndroidNetHelper.INSTANCE;
}
