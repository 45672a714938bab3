/*
 * Holds one piece of byte data with its offset within a parent, through public fields and plain
 * accessors.
 */
package cn.callebex.n2ping.core.tcpip;

public class IPPiceObj{

	public int m_pice_offset_in_parent;
	public byte[] m_data;
	/**
	 * Stored apart from the array, so nothing here keeps it equal to m_data.length.
	 */
	public int m_size;
	
	public int getM_pice_offset_in_parent() {
		return m_pice_offset_in_parent;
	}
	public void setM_pice_offset_in_parent(int m_pice_offset_in_parent) {
		this.m_pice_offset_in_parent = m_pice_offset_in_parent;
	}
	public byte[] getM_data() {
		return m_data;
	}
	public void setM_data(byte[] m_data) {
		this.m_data = m_data;
	}
	public int getM_size() {
		return m_size;
	}
	public void setM_size(int m_size) {
		this.m_size = m_size;
	}
	
}
