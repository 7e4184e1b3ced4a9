/*
 * Starts a ZooKeeper test server and seeds it, through a separate admin client, with the config
 * node and two listened children. It then sets the JAAS property and only after that starts the
 * library's context. Server, clients and context are static and shared, so each test sees what
 * earlier ones left behind: services registered by job5 remain when job7 runs. Checks on
 * asynchronous effects go through await, which polls a condition. ownerOf and sessionId compare
 * ephemeral owners with the library's current session.
 */
package com.v5.zookeeper.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.v5.zookeeper.client.bean.ServiceBean;
import com.v5.zookeeper.client.bean.ServiceWithPathBean;
import com.v5.zookeeper.client.util.HostUtils;
import com.v5.zookeeper.client.util.PandaUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.Environment;
import org.apache.zookeeper.data.Stat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * One test per job of the library, through its own XML context against a real ZooKeeper server on
 * the port that the test config names. Run in job order, so the session loss comes late.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PandaJobsTest {

    private static final String CONFIG_NODE = "/panda/front";
    /**
     * Its children c1 and c2 hold "one" and "two". The selection tests expect exactly these
     * values, in that order.
     */
    private static final String LISTENED_PATH = "/panda/service/front";
    /**
     * Only a path string placed in the system property. job1 checks that it is still set once the
     * library has connected.
     */
    private static final String JAAS_FILE = "target/deployment-jaas.conf";

    private static TestingServer server;
    private static CuratorFramework admin;
    private static ClassPathXmlApplicationContext context;
    private static Panda panda;
    private static PandaUtil pandaUtil;

    @BeforeClass
    public static void start() throws Exception {
        // A busy port fails setup for every test in the class.
        server = new TestingServer(2191);
        // The admin client has its own session, so its writes and reads do not depend on the
        // library's session, which job7 expires.
        admin = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        admin.start();
        // The config node is read on connection, so it exists before the context starts.
        admin.create().creatingParentsIfNeeded().forPath(CONFIG_NODE, bytes("first"));
        // This also creates /panda/service and /panda/service/front, so c2 needs no parents.
        admin.create().creatingParentsIfNeeded().forPath(LISTENED_PATH + "/c1", bytes("one"));
        admin.create().forPath(LISTENED_PATH + "/c2", bytes("two"));
        // Set after the server started, as a deployment sets it for its client.
        System.setProperty(Environment.JAAS_CONF_KEY, JAAS_FILE);
        context = new ClassPathXmlApplicationContext("panda-context.xml");
        panda = context.getBean(Panda.class);
        pandaUtil = context.getBean(PandaUtil.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The context closes first, while the server still runs; the property is cleared so later
        // test classes do not inherit it.
        context.close();
        admin.close();
        server.close();
        System.clearProperty(Environment.JAAS_CONF_KEY);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Polls every 50 ms for up to 20 s. The deadline is checked only after a false result, so a
     * condition already true passes at once, and an exception from the condition fails the test.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Returns -1 for a missing node, or the node's ephemeral owner, which ZooKeeper sets to 0 for
     * a persistent node.
     */
    private static long ownerOf(String path) throws Exception {
        Stat stat = admin.checkExists().forPath(path);
        return null == stat ? -1 : stat.getEphemeralOwner();
    }

    /**
     * Reads the live handle, so after expiration and reconnection it returns the new session's id.
     */
    private static long sessionId() throws Exception {
        return panda.getCuratorFramework().getZookeeperClient().getZooKeeper().getSessionId();
    }

    /**
     * For name alpha the expected path is /panda/service/alpha/ plus the node id. The wait
     * requires the list to hold exactly this one entry, so calling it twice depends on the list
     * showing only the latest batch.
     */
    private static String registerService(String name) throws Exception {
        ServiceBean serviceBean = new ServiceBean();
        serviceBean.setName(name);
        pandaUtil.serviceRegist(Collections.singletonList(serviceBean));
        final String path = "/panda/service/" + name + "/" + HostUtils.getRandomNodeId();
        await("service " + name, () -> {
            List<ServiceWithPathBean> paths = pandaUtil.getCurrentZnodeServicePaths();
            return paths.size() == 1 && path.equals(paths.get(0).getPath());
        });
        return path;
    }

    @Test
    public void job1RegistersTheProcessZnode() throws Exception {
        String path = pandaUtil.getCurrentZnodePath();
        assertEquals(CONFIG_NODE + "/" + HostUtils.getRandomNodeId(), path);
        // Ownership is checked only after connecting, since before that sessionId has no
        // established session.
        await("connection", panda::isConnected);
        await("process znode", () -> ownerOf(path) == sessionId());
        assertEquals(JAAS_FILE, System.getProperty(Environment.JAAS_CONF_KEY));
    }

    @Test
    public void job2HandsOnTheRemoteConfigAndItsChanges() throws Exception {
        await("first config", () -> "first".equals(panda.getCurrentZnodeConfig()));
        // The admin write reaches the library asynchronously, hence the second wait.
        admin.setData().forPath(CONFIG_NODE, bytes("second"));
        await("changed config", () -> "second".equals(panda.getCurrentZnodeConfig()));
    }

    @Test
    public void job3ListsTheChildrenOfAListenedPath() throws Exception {
        // List equality depends on order, so the data must come back as c1's then c2's.
        await("children", () -> Arrays.asList("one", "two").equals(pandaUtil.selectChildrenData(LISTENED_PATH)));
    }

    @Test
    public void job4SelectsOneChildByEachStrategy() throws Exception {
        // Waiting for both children first keeps a strategy from choosing among only one.
        await("children", () -> pandaUtil.selectChildrenData(LISTENED_PATH).size() == 2);
        HashSet<String> children = new HashSet<>(Arrays.asList("one", "two"));
        assertTrue(children.contains(pandaUtil.selectRandomChildData(LISTENED_PATH)));
        // Two successive counter values differ modulo 2, so two calls must cover both children
        // whatever count earlier calls left.
        assertEquals(children, new HashSet<>(Arrays.asList(pandaUtil.selectRoundRobinChildData(LISTENED_PATH), pandaUtil.selectRoundRobinChildData(LISTENED_PATH))));
        String sticky = pandaUtil.selectStickyChildData(LISTENED_PATH);
        assertTrue(children.contains(sticky));
        assertEquals(sticky, pandaUtil.selectStickyChildData(LISTENED_PATH));
    }

    @Test
    public void job4UnlistenedPathGivesAnEmptyListAndNulls() {
        // This path was never listened, so the utility gives an empty list and null selections
        // rather than failing.
        String path = "/panda/not-listened";
        assertEquals(Collections.emptyList(), pandaUtil.selectChildrenData(path));
        assertNull(pandaUtil.selectRandomChildData(path));
        assertNull(pandaUtil.selectRoundRobinChildData(path));
        assertNull(pandaUtil.selectStickyChildData(path));
    }

    @Test
    public void job5RegistersAServiceAsJsonZnode() throws Exception {
        String path = registerService("alpha");
        assertEquals("alpha", pandaUtil.getCurrentZnodeServicePaths().get(0).getServiceBean().getName());
        // The body must be exactly this JSON: one field, no spaces.
        assertEquals("{\"name\":\"alpha\"}", new String(admin.getData().forPath(path), StandardCharsets.UTF_8));
        // The znode is ephemeral and owned by the library's session, which job7 relies on.
        assertEquals(sessionId(), ownerOf(path));
    }

    @Test
    public void job5RefusesANullServiceList() {
        try {
            pandaUtil.serviceRegist(null);
            fail("a null list was accepted");
        } catch (IllegalArgumentException e) {
            // The exact message is asserted, so changing the text breaks this test.
            assertEquals("serviceBeans should not null", e.getMessage());
        }
    }

    @Test
    public void job6ReportsLoadOnATimer() throws Exception {
        String path = pandaUtil.getCurrentZnodeLoadPath();
        assertEquals("/panda/load/" + HostUtils.getRandomNodeId(), path);
        await("load znode", () -> null != admin.checkExists().forPath(path));
        // The version is taken after creation, and a later higher version shows the timer rewrote
        // the node within 20 s.
        int version = admin.checkExists().forPath(path).getVersion();
        await("load update", () -> admin.checkExists().forPath(path).getVersion() > version);
        assertTrue(new String(admin.getData().forPath(path), StandardCharsets.UTF_8).contains("\"cpu\""));
    }

    @Test
    public void job7RegistersAgainAfterSessionLoss() throws Exception {
        // Two separate registrations, so that two batches exist before the session is lost.
        String servicePath = registerService("beta");
        String laterBatchPath = registerService("gamma");
        String processPath = pandaUtil.getCurrentZnodePath();
        long oldSession = sessionId();
        await("old session's znodes", () -> ownerOf(processPath) == oldSession && ownerOf(servicePath) == oldSession && ownerOf(laterBatchPath) == oldSession);

        // Makes the client act as if its session had expired, forcing the library onto a new
        // session.
        panda.getCuratorFramework().getZookeeperClient().getZooKeeper().getTestable().injectSessionExpiration();

        // Both batches and the process znode must come back under the new session, not only the
        // most recent batch.
        await("znodes of the new session", () -> {
            long newSession = sessionId();
            return newSession != oldSession && ownerOf(processPath) == newSession && ownerOf(servicePath) == newSession && ownerOf(laterBatchPath) == newSession;
        });
    }

    @Test
    public void job8LogsCuratorEventsAndUnhandledErrors() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush pushes lines written on Curator's threads into the buffer at once.
        System.setErr(new PrintStream(log, true));
        try {
            // A background call with no callback yields an event that the library is expected to
            // log under the curator-linsten tag.
            panda.getCuratorFramework().checkExists().inBackground().forPath("/");
            // The exception thrown in this callback is expected to be logged under the
            // unhandled-Error tag.
            panda.getCuratorFramework().checkExists().inBackground((client, event) -> {
                throw new IllegalStateException("callback failed");
            }).forPath("/");
            await("both log lines", () -> log.toString().contains("[curator-linsten]") && log.toString().contains("[unhandled-Error]"));
        } finally {
            // Restoring stderr in finally keeps a timeout from leaving later output captured.
            System.setErr(err);
        }
    }
}
