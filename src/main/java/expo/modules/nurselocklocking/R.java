package expo.modules.nurselocklocking;

public final class R {
    private R() {
    }
}
