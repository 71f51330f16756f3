/*
 * Holds one enum listing the five outcomes of a bind-info lookup.
 */
package cn.velsazo.security.config;

public class GetBindInfoConfig {
    public enum GetUserInfoResult {
        BINDED, UNBINDED, LOOP, INVALID_ID, FA_OTHER
    }
}
