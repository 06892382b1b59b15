package ro.talvarel.documentpdf;

public final class R {
    private R() {
    }
}
