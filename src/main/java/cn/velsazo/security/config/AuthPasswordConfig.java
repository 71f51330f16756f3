/*
 * Holds one enum listing the four outcomes of a password check.
 */
package cn.velsazo.security.config;

public class AuthPasswordConfig {
    public enum AuthPasswordResult {
        SUCCESS, FA_UNAUTHORIZED, FA_OTHER, FA_INVALID_PASSWORD
    }
}
