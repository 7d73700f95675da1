package stubserver;

final class AccountApi {

    private AccountApi() {
    }

    static void register() {
    }
}
