/*
 * One read-only getter; the interface does not say how the value is measured or updated.
 */
package app.ui;

/**
 * A view that hands its children the top window inset it stands under (the Ok* widgets pass on
 * their parent's). Java, so Kotlin callers may use both {@code getInsetTop()} and {@code insetTop}.
 */
public interface TopInsetProvider {
    int getInsetTop();
}
