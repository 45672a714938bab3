/*
 * Holds three public fields, addr, nat and rule_id, with getters and setters. The @Parcel
 * annotation lets Exit$$Parcelable carry it across Android parcels.
 */
package cn.callebex.n2ping.BaseClass;

import org.parceler.Parcel;

@Parcel
public class Exit {
    public String addr;

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getNat() {
        return nat;
    }

    public void setNat(String nat) {
        this.nat = nat;
    }

    public int getRule_id() {
        return rule_id;
    }

    public void setRule_id(int rule_id) {
        this.rule_id = rule_id;
    }

    public String nat;
    public int rule_id;
}
