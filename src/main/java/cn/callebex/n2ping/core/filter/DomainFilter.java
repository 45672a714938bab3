package cn.callebex.n2ping.core.filter;

/**
 * Filter all the request with domain name, to get the corresponding IP address
 */
public interface DomainFilter {
    public void prepare();
    public boolean needFilter(String domainName, int queryId);

    /**
     * Get the IP address set for the given domain.
     *
     * @param domain domain name
     */
    public int getSettedIP(String domain);
}
