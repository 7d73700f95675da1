package stubserver;

final class ReaderApi {

    private ReaderApi() {
    }

    static void register() {
    }
}
