package cn.callebex.n2ping.core.filter;

/**
 * Filter all the request with domain name, to get the corresponding IP address
 */
public abstract interface DomainFilter {
    abstract public void prepare();
    abstract public boolean needFilter(String domainName, int queryId);

    /**
     * Get the IP address set for the given domain.
     *
     * @param domain domain name
     */
    abstract public int getSettedIP(String domain);
}
