package ru.quavinia.android.repository;

import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.HostsApi;

@RunWith(RobolectricTestRunner.class)
public class NetworkRepositoryTest {

    private static final String SAVED = "{\"hostNames\":[\"a.example\"],\"addresses\":[{\"hostName\":\"a.example\",\"address\":\"127.0.0.2\"}]}";

    private NetworkRepository start(String remoteAddresses) throws Exception {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        AppPreferences.getInstance().setHostsApi(hosts(SAVED));
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("addresses", remoteAddresses));
        Field instance = NetworkRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return NetworkRepository.getInstance(FirebaseRemoteConfig.getInstance(), AppPreferences.getInstance());
    }

    private static HostsApi hosts(String json) {
        return new Gson().fromJson(json, HostsApi.class);
    }

    @Test
    public void mergesSavedRemoteAndNewHostsAndSavesThem() throws Exception {
        start("{\"hostNames\":[\"b.example\"],\"addresses\":[{\"hostName\":\"b.example\",\"address\":\"127.0.0.3\"}]}")
                .applyHostsApi(hosts("{\"hostNames\":[\"c.example\",\"a.example\"],\"addresses\":[{\"hostName\":\"a.example\",\"address\":\"127.0.0.2\"}]}"));

        HostsApi saved = AppPreferences.getInstance().getHostsApi();
        assertEquals(Arrays.asList("a.example", "b.example", "api.dating.example", "c.example"), saved.getHostNames());
        assertEquals(2, saved.getAddresses().size());
    }

    @Test
    public void replacesHostsWhenFlagsSaySo() throws Exception {
        start("").applyHostsApi(hosts("{\"hostNames\":[\"c.example\"],\"replaceHostNames\":true,"
                + "\"addresses\":[{\"hostName\":\"c.example\",\"address\":\"127.0.0.4\"}],\"replaceAddresses\":true}"));

        HostsApi saved = AppPreferences.getInstance().getHostsApi();
        assertEquals(Collections.singletonList("c.example"), saved.getHostNames());
        assertEquals("127.0.0.4", saved.getAddresses().get(0).getAddress());
        assertEquals(1, saved.getAddresses().size());
    }

    @Test
    public void ignoresMalformedRemoteValue() throws Exception {
        start("{\"hostNames\":").applyHostsApi(hosts("{}"));

        assertEquals(Arrays.asList("a.example", "api.dating.example"), AppPreferences.getInstance().getHostsApi().getHostNames());
    }
}
