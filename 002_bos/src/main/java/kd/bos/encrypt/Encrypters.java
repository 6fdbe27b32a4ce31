package kd.bos.encrypt;

/**
 * Values of settings that may be held encrypted. Here the settings are held as plain text, so a value is handed back
 * as it is (null stays null).
 */
public class Encrypters {
    public static String decode(String value) {
        return value;
    }
}
