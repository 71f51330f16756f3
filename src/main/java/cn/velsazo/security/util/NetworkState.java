/*
 * Network type code, where 0 means none, plus the platform subtype.
 */
package cn.velsazo.security.util;

/**
 * 网络状态
 */
public class NetworkState {
	/** 状态。不可用时，为0 */
	public int state;
	/** 子状态，在联网状态下有效 */
	public int subtype;

	public boolean isAvailable() {
		return state != 0;
	}
}
