/*
 * Holds one process-wide list of FixTimeTask records. YooeSecurityManager.fixTime appends one
 * record per time-sync URL, and getTasks returns the live list itself, not a copy.
 */
package cn.velsazo.security.manager;

import cn.velsazo.security.yooe.FixTimeTask;

import java.util.ArrayList;

public class YooeFixTimeTaskManger {
	private ArrayList<FixTimeTask> fix_time_tasks = new ArrayList<FixTimeTask>();
	private static YooeFixTimeTaskManger manger = null;
	
	private YooeFixTimeTaskManger() {
	}
	
	public static synchronized YooeFixTimeTaskManger getInstance(){
		if (manger == null) {
			manger = new YooeFixTimeTaskManger();
		}
		return manger;
	}
	
	public void add(FixTimeTask task){
		this.fix_time_tasks.add(task);
	}
	
	public ArrayList<FixTimeTask> getTasks(){
		return this.fix_time_tasks;
	}
}
