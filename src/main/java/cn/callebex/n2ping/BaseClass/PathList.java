/*
 * Keeps a shared list of measured paths and picks the one with the lowest score. Each path is a
 * map that must hold Long values under DELAY_A, DELAY_B, LOST_A and LOST_B. getBestPath scores
 * every entry, stores the result under SCORE, logs it, and returns the entry with the smallest
 * score.
 */
package cn.callebex.n2ping.BaseClass;

import cn.callebex.n2ping.Tools.LogTool;

import java.util.ArrayList;
import java.util.Map;

public class PathList {
	public static ArrayList<Map<String, Object>> p_list = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the class lock, so several test threads can append at once.
	 */
	public static synchronized void add(Map<String, Object> map){
		p_list.add(map);
	}
	public static Map<String, Object> getBestPath() {
		for(int i = 0; i < p_list.size(); i++)
		{
			p_list.get(i).put("SCORE", getScore(p_list.get(i)));
			LogTool.logerror("exit", (int)(p_list.get(i).get("EXIT")));
			LogTool.logerror("score", getScore(p_list.get(i)));
			LogTool.logerror("DELAY_A", String.valueOf(p_list.get(i).get("DELAY_A")));
			LogTool.logerror("DELAY_B", String.valueOf(p_list.get(i).get("DELAY_B")));
			LogTool.logerror("LOST_A", String.valueOf(p_list.get(i).get("LOST_A")));
			LogTool.logerror("LOST_B", String.valueOf(p_list.get(i).get("LOST_B")));
		}
		// t tracks the lowest score so far. A strict less-than keeps the earliest entry on ties.
		// An empty list makes get(0) throw IndexOutOfBoundsException.
		int t = 0;
		for(int i = 0; i < p_list.size(); i++)
		{
			if((Long)p_list.get(i).get("SCORE") < (Long)p_list.get(t).get("SCORE")) t = i;
		}
		LogTool.logerror("best_path", t);
		return p_list.get(t);
	}
	public static long getScore(Map<String, Object> map)
	{
		long delay_A, delay_B;
		long lost_A, lost_B;
		delay_A = (Long)map.get("DELAY_A");
		delay_B = (Long)map.get("DELAY_B");
		lost_A = (Long)map.get("LOST_A");
		lost_B = (Long)map.get("LOST_B");
		// Each delay is weighted by one plus its loss, for example 40*(1+0) + 100*(1+1) = 240. A
		// missing key unboxes null and throws NullPointerException.
		return delay_A * (1+lost_A) + delay_B * (1+lost_B);
	}
}
