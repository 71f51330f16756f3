package cn.velsazo.security.yooe;

import com.prirelix.android.token.core_lib.FixTimeFromURLBase;

/**
 * One time-sync request of a round and its result.
 */
public class FixTimeTask {
    public Integer task_num;
    public String url;
    public Integer fix_time_delta;
    public Boolean fix_time_finished;
    public FixTimeFromURLBase fix_time_task;
}
