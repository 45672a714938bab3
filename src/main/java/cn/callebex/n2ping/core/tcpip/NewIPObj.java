/*
 * Gathers IPPiceObj pieces in a list stamped with its creation time, and supplies a comparator
 * that orders pieces by ascending offset in the parent.
 */
package cn.callebex.n2ping.core.tcpip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NewIPObj {
	public int m_step;
	public int m_count;
	public long m_time;
	public List<IPPiceObj> m_piceList;
	
	public NewIPObj(){
		// -1 marks step and count as unset.
		m_step=-1;
		m_count=-1;
		m_time=System.currentTimeMillis();
		m_piceList=new ArrayList<IPPiceObj>();
	}
	
	public static class ComparatorIPPice implements Comparator{

		@Override
		public int compare(Object arg0, Object arg1) {
			IPPiceObj _IPPiceO0 = (IPPiceObj)arg0;
			IPPiceObj _IPPiceO1 = (IPPiceObj)arg1;
			// Compares offsets rather than subtracting them; offsets 8 and 0 give 1, so a sort
			// puts offset 0 first.
			return _IPPiceO0.getM_pice_offset_in_parent()>_IPPiceO1.getM_pice_offset_in_parent()?1:(_IPPiceO0.getM_pice_offset_in_parent()==_IPPiceO1.getM_pice_offset_in_parent()?0:-1);
		}
		
	}
	
}
