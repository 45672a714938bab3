/*
 * Describes one candidate route: an entrance address and port, an exit code and exit NAT string, a
 * flow level and id, and delay and loss figures for two parts of the path plus a total delay.
 * DnsSpeedupProxy.prepareData reads the entrance, exit and flow level fields of the first entry in
 * CallebexCore's list.
 */
package cn.callebex.n2ping.core.callebex;

import java.util.Comparator;

public class OptimalEntranceExit {
	int id;
	int flow_level;
	String entranceIP;
	int entrancePort;
	String addr;
	/**
	 * prepareData expects two integers joined by '-', such as "3-7" giving high 3 and low 7. A
	 * different number of parts skips building the message, and non-numeric parts make parseInt
	 * throw.
	 */
	String exitCode;
	String exitNat;
	long totalDelay;
	long aPartDelay;
	long bPartDelay;
	int aPartLost;
	int bPartLost;

	public int getaPartLost() {
		return aPartLost;
	}

	public void setaPartLost(int aPartLost) {
		this.aPartLost = aPartLost;
	}

	public int getbPartLost() {
		return bPartLost;
	}

	public void setbPartLost(int bPartLost) {
		this.bPartLost = bPartLost;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFlow_level() {
		return flow_level;
	}

	public void setFlow_level(int flow_level) {
		this.flow_level = flow_level;
	}

	public String getEntranceIP() {
		return entranceIP;
	}

	public void setEntranceIP(String entranceIP) {
		this.entranceIP = entranceIP;
	}

	public int getEntrancePort() {
		return entrancePort;
	}

	public void setEntrancePort(int entrancePort) {
		this.entrancePort = entrancePort;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getExitCode() {
		return exitCode;
	}

	public void setExitCode(String exitCode) {
		this.exitCode = exitCode;
	}

	public String getExitNat() {
		return exitNat;
	}

	public void setExitNat(String exitNat) {
		this.exitNat = exitNat;
	}
	
	public long getTotalDelay() {
		return totalDelay;
	}

	public void setTotalDelay(long totalDelay) {
		this.totalDelay = totalDelay;
	}

	public long getaPartDelay() {
		return aPartDelay;
	}

	public void setaPartDelay(long aPartDelay) {
		this.aPartDelay = aPartDelay;
	}

	public long getbPartDelay() {
		return bPartDelay;
	}

	public void setbPartDelay(long bPartDelay) {
		this.bPartDelay = bPartDelay;
	}

	/**
	 * 按总延迟从小到大升序排列
	 */
	public static class ComparatorOptimalEntranceExit implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			OptimalEntranceExit pair0 = (OptimalEntranceExit) arg0;
			OptimalEntranceExit pair1 = (OptimalEntranceExit) arg1;

			long delay1 = pair0.getTotalDelay();
			long delay2 = pair1.getTotalDelay();
			// Only totalDelay is compared, never loss. Comparing instead of subtracting avoids
			// overflow; for example, 30 against 45 gives -1.
			return (delay1 > delay2) ? 1 : ((delay1 == delay2) ? 0 : -1);
		}
	}
}
