package network.nox.app;

/**
 * Resource id holder.
 */
public final class R {
    private R() {
    }
}
