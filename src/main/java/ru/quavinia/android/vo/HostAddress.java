/*
 * A value pair mapping a host name to an address; Gson fills it, since there are no setters or
 * constructor.
 */
package ru.quavinia.android.vo;

import java.util.Objects;

public class HostAddress {

    private String hostName;
    private String address;

    public String getHostName() {
        return hostName;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Two entries are equal when both the host name and the address match, with null matching
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostAddress)) {
            return false;
        }

        HostAddress other = (HostAddress) o;
        return Objects.equals(hostName, other.hostName) && Objects.equals(address, other.address);
    }
}
