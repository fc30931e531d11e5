/*
 * Lists the preference keys that AppPrefs encrypts on write and decrypts on read.
 */
package app.prefs;

public final class PrefKeys {
    static final String[] encryptedKeys = new String[] { "client_id", "secret_key", "server_url",
            "client_certificate", "room_code", "reg_code", "new_server_url"};
}
