/*
 * Outcomes of an update check, sent to SettingFragment as a broadcast extra.
 */
package cn.velsazo.security.config;

public class UpdateConfig {
    public enum CheckUpdateResult {
        HAVE_UPDATE, HAVE_NOT_UPDATE, CHECK_UPDATE_FAIL
    }
}
