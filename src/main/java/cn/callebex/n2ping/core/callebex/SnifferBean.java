package cn.callebex.n2ping.core.callebex;

public class  SnifferBean{
	
	int flow_id;
	int flow_level;
	int exit;
	String nat_ip;
	String target_ip;
	String flag = "B";
	
	/**
	 * @return the flow_id
	 */
	public int getFlow_id() {
		return flow_id;
	}
	
	/**
	 * @param flow_id the flow_id to set
	 */
	public void setFlow_id(int flow_id) {
		this.flow_id = flow_id;
	}
	
	/**
	 * @return the flow_level
	 */
	public int getFlow_level() {
		return flow_level;
	}
	
	/**
	 * @param flow_level the flow_level to set
	 */
	public void setFlow_level(int flow_level) {
		this.flow_level = flow_level;
	}	
	
	/**
	 * @return the exit
	 */
	public int getExit() {
		return exit;
	}

	/**
	 * @param exit the exit to set
	 */
	public void setExit(int exit) {
		this.exit = exit;
	}

	/**
	 * @return the nat_ip
	 */
	public String getNat_ip() {
		return nat_ip;
	}

	/**
	 * @param nat_ip the nat_ip to set
	 */
	public void setNat_ip(String nat_ip) {
		this.nat_ip = nat_ip;
	}

	/**
	 * @return the target_ip
	 */
	public String getTarget_ip() {
		return target_ip;
	}

	/**
	 * @param target_ip the target_ip to set
	 */
	public void setTarget_ip(String target_ip) {
		this.target_ip = target_ip;
	}
	/**
	 * @return the flag
	 */
	public String getFlag() {
		return flag;
	}

	/**
	 * @param flag the flag to set
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}


}
