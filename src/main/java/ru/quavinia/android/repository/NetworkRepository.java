/*
 * Keeps an in-memory registry of host names and their parsed IP addresses. It is filled at
 * construction from two sources in turn: the HostsApi stored in AppPreferences, then an
 * "addresses" JSON value from Firebase Remote Config parsed with Gson. Each source goes through
 * applyHostsApi, which merges or replaces host names and address entries and then persists the
 * result. While loadHosts runs, the loading flag turns saveHosts into a no-op. One shared instance
 * is created lazily by getInstance.
 */
package ru.quavinia.android.repository;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.HostAddress;
import ru.quavinia.android.vo.HostsApi;

/**
 * Repository per gestione domini e relativi indirizzi IP
 */
public class NetworkRepository {

    private static NetworkRepository instance;

    /**
     * Maps each host name to its parsed addresses; LinkedHashSet keeps insertion order and drops
     * equal addresses.
     */
    private Map<String, Set<InetAddress>> hostAddressMap = new HashMap<>();
    private List<String> hostNames = new ArrayList<>();
    private List<HostAddress> hostAddressList = new ArrayList<>();
    /**
     * True only inside loadHosts, so values just read are not written straight back to
     * preferences.
     */
    private boolean loading = false;

    private FirebaseRemoteConfig remoteConfig;
    private AppPreferences preferences;

    private NetworkRepository(FirebaseRemoteConfig remoteConfig, AppPreferences preferences) {
        this.remoteConfig = remoteConfig;
        this.preferences = preferences;

        loadHosts();

        // The fixed default host name is appended only if neither source supplied it; this
        // addition is made in memory and is not saved here.
        if (!hostNames.contains("api.dating.example")) {
            hostNames.add("api.dating.example");
        }
    }

    /**
     * A map entry for the host is created even when parsing fails, so a host can map to an empty
     * set. InetAddress.getByName parses a literal IP directly but resolves a name through DNS, and
     * failures are dropped silently.
     */
    private void addHostAddress(String hostName, String address) {
        Set<InetAddress> addresses = hostAddressMap.get(hostName);

        if (addresses == null) {
            addresses = new LinkedHashSet<>();
            hostAddressMap.put(hostName, addresses);
        }

        try {
            addresses.add(InetAddress.getByName(address));
        } catch (UnknownHostException ignored) {}
    }

    /**
     * With replace set, both the map and the list are emptied first. Entries with an empty host or
     * address are skipped. Duplicates, as judged by HostAddress equality, stay once in the list:
     * existing [a] plus incoming [a, b] gives [a, b].
     */
    private void applyHostAddresses(List<HostAddress> hosts, boolean replace) {
        if (replace) {
            this.hostAddressMap.clear();
            this.hostAddressList.clear();
        }

        for (HostAddress host: hosts) {
            if (TextUtils.isEmpty(host.getHostName()) || TextUtils.isEmpty(host.getAddress())) {
                continue;
            }

            if (!this.hostAddressList.contains(host)) {
                this.hostAddressList.add(host);
            }

            addHostAddress(host.getHostName(), host.getAddress());
        }
    }

    private void applyHostNames(List<String> hostNames, boolean replace) {
        if (replace) {
            this.hostNames.clear();
        }

        for (String hostName: hostNames) {
            if (!this.hostNames.contains(hostName)) {
                this.hostNames.add(hostName);
            }
        }
    }

    /**
     * The first call's arguments build the instance; arguments on later calls are ignored.
     */
    public static NetworkRepository getInstance(FirebaseRemoteConfig remoteConfig, AppPreferences preferences) {
        if (instance == null) {
            instance = new NetworkRepository(remoteConfig, preferences);
        }

        return instance;
    }

    /**
     * A null host-name or address list leaves that part unchanged; a null argument does nothing
     * and saves nothing.
     */
    public void applyHostsApi(HostsApi hostsApi) {
        if (hostsApi == null) {
            return;
        }

        if (hostsApi.getHostNames() != null) {
            applyHostNames(hostsApi.getHostNames(), hostsApi.isReplaceHostNames());
        }

        if (hostsApi.getAddresses() != null) {
            applyHostAddresses(hostsApi.getAddresses(), hostsApi.isReplaceAddresses());
        }

        saveHosts();
    }

    public void loadHosts() {
        loading = true;

        // Order matters: remote config is applied after the stored values, so its replace flags
        // can discard them.
        applyHostsApi(this.preferences.getHostsApi());

        String addressesJson = remoteConfig.getString("addresses");
        if (!TextUtils.isEmpty(addressesJson)) {
            // Malformed JSON is ignored, leaving whatever came from preferences in place.
            try {
                applyHostsApi(new Gson().fromJson(addressesJson, HostsApi.class));
            } catch (Exception ignored) {}
        }

        loading = false;
    }

    public void saveHosts() {
        if (loading) {
            return;
        }

        HostsApi hostsApi = new HostsApi(hostNames, hostAddressList);

        preferences.setHostsApi(hostsApi);
    }
}
