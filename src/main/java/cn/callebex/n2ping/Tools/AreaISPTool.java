/*
 * Keeps two static lists: plain strings through add, get and getSize, and IPData records parsed by
 * addMsg. clear empties both.
 */
package cn.callebex.n2ping.Tools;

import cn.callebex.n2ping.core.callebex.IPData;

import java.util.ArrayList;

/**
 * Static, process-wide and unsynchronized lists.
 */
public class AreaISPTool {
	private static ArrayList<String> AreaISPList = new ArrayList<String>();
	private static ArrayList<IPData> AreaISP_List = new ArrayList<IPData>();
	public static void add(String str){
		AreaISPList.add(str);
	}
	public static String get(int i)
	{
		return AreaISPList.get(i);
	}
	public static int getSize()
	{
		return AreaISPList.size();
	}
	public static void clear()
	{
		AreaISPList.clear();
		AreaISP_List.clear();
	}
	public static void addMsg(String msg)
	{
		String msg_array[] = msg.split("\t");
		// Lines with fewer than four tab-separated fields are dropped silently, and extra fields
		// are ignored. Non-numeric fields throw NumberFormatException.
		if(msg_array.length >= 4)
		{
			IPData d = new IPData();
			d.setFirst(Long.parseLong(msg_array[0]));
			d.setSecond(Long.parseLong(msg_array[1]));
			d.setArea(Integer.parseInt(msg_array[2]));
			d.setIsp(Integer.parseInt(msg_array[3]));
			AreaISP_List.add(d);
		} 
	}
	public static ArrayList<IPData> getIPList()
	{
		// Returns the live list, not a copy, so callers see later adds and clears.
		return AreaISP_List;
	}
}
