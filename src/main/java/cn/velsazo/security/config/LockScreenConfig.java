package cn.velsazo.security.config;

import cn.velsazo.security.sputil.PublicSPUtil;

public class LockScreenConfig {
    /**
     * Drops the stored gesture pattern, switches the lock off and zeroes the unlock error count.
     */
    public static void resetLockData() {
        PublicSPUtil sp = PublicSPUtil.getInstance();
        sp.putString("lock_pattern_password", null);
        sp.putBoolean("master_switch", false);
        sp.putInt("unlock_error_count", 0);
    }
}
