package im.pnicon.sdk.resources;

public final class R {
    private R() {
        // Non-instantiable
    }
}
