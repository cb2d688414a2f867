/*
 * Holds host names and host-to-address entries, plus flags that say whether received lists replace
 * the stored ones instead of being merged into them. The constructor leaves both flags false, so
 * only Gson parsing can set them.
 */
package ru.quavinia.android.vo;

import java.util.List;

public class HostsApi {

    private List<String> hostNames;
    private List<HostAddress> addresses;
    private boolean replaceHostNames;
    private boolean replaceAddresses;

    public HostsApi(List<String> hostNames, List<HostAddress> addresses) {
        this.hostNames = hostNames;
        this.addresses = addresses;
    }

    public List<String> getHostNames() {
        return hostNames;
    }

    public List<HostAddress> getAddresses() {
        return addresses;
    }

    public boolean isReplaceHostNames() {
        return replaceHostNames;
    }

    public boolean isReplaceAddresses() {
        return replaceAddresses;
    }
}
