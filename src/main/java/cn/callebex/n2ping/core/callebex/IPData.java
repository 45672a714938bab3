package cn.callebex.n2ping.core.callebex;

/**
 * One line of the area/ISP table: the address range first..second (unsigned IPv4 values, as
 * CommonMethods.ipStringToLong gives) belongs to area and isp.
 */
public class IPData {
    public long first;
    public long second;
    public int area;
    public int isp;

    public void setFirst(long first) {
        this.first = first;
    }

    public void setSecond(long second) {
        this.second = second;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setIsp(int isp) {
        this.isp = isp;
    }
}
