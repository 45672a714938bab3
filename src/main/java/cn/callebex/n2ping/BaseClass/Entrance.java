/*
 * An ip and port pair, both held as strings. @Parcel lets it be passed between screens through
 * Entrance$$Parcelable.
 */
package cn.callebex.n2ping.BaseClass;

import org.parceler.Parcel;

@Parcel
public class Entrance {
    public String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String port;
}
