/*
 * Holds one log record: the user id, flow id, rule id, destination IP, domain and destination
 * port, plus a time string. The constructor fills every field except time, and each field has a
 * getter and a setter.
 */
package cn.callebex.n2ping.bean;

import cn.callebex.n2ping.core.util.TimeUtil;

public class LogReport {

    int uid;

    public int getDst_port() {
        return dst_port;
    }

    public void setDst_port(int dst_port) {
        this.dst_port = dst_port;
    }

    int dst_port;
    /**
     * Filled from TimeUtil.getTimeStr() when the object is built, so it stamps creation time until
     * setTime replaces it.
     */
    String time = TimeUtil.getTimeStr();
    int flow_id;
    int rule_id;
    String domain;
    String dst_ip;

    public LogReport(int _uid, int _flow_id, int _rule_id, String _dst_ip, String _domain, int _dst_port) {
        uid = _uid;
        flow_id = _flow_id;
        rule_id = _rule_id;
        domain = _domain;
        dst_ip = _dst_ip;
        dst_port = _dst_port;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getFlow_id() {
        return flow_id;
    }

    public void setFlow_id(int flow_id) {
        this.flow_id = flow_id;
    }

    public int getRule_id() {
        return rule_id;
    }

    public void setRule_id(int rule_id) {
        this.rule_id = rule_id;
    }

    public String getDst_ip() {
        return dst_ip;
    }

    public void setDst_ip(String dst_ip) {
        this.dst_ip = dst_ip;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
