package stubserver;

final class StoreApi {

    private StoreApi() {
    }

    static void register() {
    }
}
