package com.taldelor.live.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.Wait;
import com.taldelor.live.standin.StandInPlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NGBManagerTest {

    private final StandInPlatformServer server = new StandInPlatformServer();
    private final NGBManager manager = NGBManager.getInstance();
    private String cdn;
    private String host;
    private String otherHost;

    /** Keeps the url the manager hands back. */
    private static class Result implements NGBManager.OnGetCDNUrlListener {
        String url;

        public void onGetCDNUrl(String url) {
            this.url = url;
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty(NGBManager.RESOLVER_PROPERTY, server.getHttpUrl() + "/cdn");
        cdn = server.getHttpUrl().substring("http://".length());
        // The greedy pattern strips everything up to the last colon and leaves the port, so port
        // 5000 gives line0.s5000.cdn.test; names of this shape are the ones expected to resolve to
        // cdn.
        host = "line0.s" + cdn.replaceAll(".*:", "") + ".cdn.test";
        otherHost = "line1.s" + cdn.replaceAll(".*:", "") + ".cdn.test";
        // The singleton keeps its cache between tests, so it is cleared here and resolve counts
        // start from a cold cache.
        manager.hostCdnMap.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty(NGBManager.RESOLVER_PROPERTY);
        server.stop();
    }

    private String cdnUrl(String url) throws Exception {
        final Result result = new Result();
        manager.getCDNUrl(url, result);
        Wait.until("the cdn url", new Callable<Boolean>() {
            public Boolean call() {
                return result.url != null;
            }
        });
        return result.url;
    }

    @Test
    public void rewritesThroughTheResolvedAddressAndCachesIt() throws Exception {
        // For rtmp, the host is replaced by cdn, and wsiphost=ipdb and wsHost=<host> are put
        // before the existing query k=v.
        assertEquals("rtmp://" + cdn + "/app/stream?wsiphost=ipdb&wsHost=" + host + "&k=v",
                cdnUrl("rtmp://" + host + "/app/stream?k=v"));
        assertEquals(1, server.getResolveCount());

        // For http, cdn becomes the authority and the original host moves into the path, with
        // wsiphost=ipdb and no wsHost parameter.
        assertEquals("http://" + cdn + "/" + host + "/app/a.flv?wsiphost=ipdb&k=v",
                cdnUrl("http://" + host + "/app/a.flv?k=v"));
        assertEquals("rtsp://" + host + "/app/stream", cdnUrl("rtsp://" + host + "/app/stream"));
        // The count is still 1 after three lookups, so later rewrites of the same host used the
        // cached address.
        assertEquals(1, server.getResolveCount());
    }

    @Test
    public void aFailedOrEmptyResolveLeavesTheUrlAsGiven() throws Exception {
        assertEquals("rtmp://alpha.one.example/app/stream", cdnUrl("rtmp://alpha.one.example/app/stream"));
        // A host the resolver does not answer for is left as it was, and nothing is cached for it.
        assertNull(manager.hostCdnMap.get("alpha.one.example"));

        // Pointing the resolver at a path that gives no address must also leave the URL as given
        // and cache nothing.
        System.setProperty(NGBManager.RESOLVER_PROPERTY, server.getHttpUrl() + "/missing");
        assertEquals("rtmp://" + host + "/app/stream", cdnUrl("rtmp://" + host + "/app/stream"));
        assertNull(manager.hostCdnMap.get(host));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyUrlIsRefused() {
        // An empty URL throws at once instead of reaching the listener.
        manager.getCDNUrl("", new Result());
    }

    @Test
    public void initedHostsAreResolvedOnEachRefresh() throws Exception {
        // init registers the hosts; one run of the refresh task resolves both, for a resolve count
        // of 2.
        manager.init(Arrays.asList(host, otherHost));

        new CdnRefreshTask(manager).run();
        Wait.until("both hosts", new Callable<Boolean>() {
            public Boolean call() {
                return cdn.equals(manager.hostCdnMap.get(host)) && cdn.equals(manager.hostCdnMap.get(otherHost));
            }
        });
        // Advancing 60 seconds of looper time should let the next refresh run; a count of 4 means
        // each host was resolved once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Wait.until("the second refresh", new Callable<Boolean>() {
            public Boolean call() {
                return server.getResolveCount() == 4;
            }
        });
    }
}
