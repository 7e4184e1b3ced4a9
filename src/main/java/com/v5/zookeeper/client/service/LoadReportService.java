/*
 * Schedules a repeating write of this process's load info to an ephemeral znode at <load
 * parent>/<short id>. Setup runs once the bean's properties are set. If no reporter class name is
 * configured, setup does nothing. Otherwise it uses the injected reporter, or loads the configured
 * class if none is injected, records the path in Panda and starts a one-thread timer whose first
 * run is after one second. destroy stops the timer.
 */
package com.v5.zookeeper.client.service;

import com.v5.zookeeper.client.IService.IZnodeLoadReport;
import com.v5.zookeeper.client.Panda;

import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Periodically writes this node's load info to an ephemeral znode under the load parent path.
 *
 * @description 负载服务
 */
public class LoadReportService implements InitializingBean, DisposableBean {

    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    /**
     * The default delay in milliseconds between the end of one report and the start of the next,
     * used when no interval is configured.
     */
    private final int LOAD_REPORT_INTERVAL = 5000;


    @Autowired
    private Panda panda;

    @Autowired
    private ZnodeService znodeService;

    @Autowired
    private IZnodeLoadReport iZnodeLoadReport;

    private ScheduledExecutorService scheduledExecutorService ;


    public LoadReportService(){
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // This checks the class-name setting even when a reporter bean is injected, so without
        // that setting nothing is reported.
        if(null == panda.getPandaConfig().getZnodeLoadReporter()){
            LOGGER.info("[load-report].no config znode load reporter.no need to load report.");
            return;
        }

        // If a reporter is configured but the parent path is missing, startup fails here.
        Assert.notNull(panda.getPandaConfig().getZnodeLoadParentPath(),"load report parent path should not null.");

        Integer intervalConfig = panda.getPandaConfig().getZnodeLoadReporterInterval();
        if(null ==  intervalConfig){
            intervalConfig = LOAD_REPORT_INTERVAL;
        }

        final IZnodeLoadReport report = getZnodeLoadReport();

        final String currentPath = panda.getPandaConfig().getZnodeLoadParentPath() + "/" + znodeService.getCurrentZnodeShortPath(panda.getPandaConfig());
        panda.setCurrentZnodeLoadPath(currentPath);

        // With a fixed delay, each interval counts from the end of the previous run. Example: with
        // the default 5000, the first report runs about 1 s after setup and each later one about 5
        // s after the previous one finishes.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                loadReport(currentPath,report);
            }
        }, 1000, intervalConfig, TimeUnit.MILLISECONDS);

    }

    /**
     * Stops the report timer's thread.
     */
    @Override
    public void destroy() {
        scheduledExecutorService.shutdownNow();
    }

    private void loadReport(String path,IZnodeLoadReport report){
        try {
            // While disconnected the write is skipped, and the next tick tries again.
            if(panda.isConnected()){
                // An existing node is updated. A missing one is created as ephemeral with its
                // parents, which also recreates the node after a session loss.
                if(null != panda.getCuratorFramework().checkExists().forPath(path)){
                    panda.getCuratorFramework().setData().forPath(path,report.getLoadInfo().getBytes(Charset.forName("utf-8")));
                }else {
                    panda.getCuratorFramework().create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path,report.getLoadInfo().getBytes(Charset.forName("utf-8")));
                }
            }
        } catch (Exception e) {
            // The exception is caught here because an exception escaping a scheduleWithFixedDelay
            // task would cancel all later runs.
            LOGGER.error("fails to notify znode config.",e);
        }
    }


    /**
     * The injected reporter wins. Otherwise the configured class is loaded through the context
     * class loader and built with its no-argument constructor. A null or empty name leaves the
     * result null.
     */
    private IZnodeLoadReport getZnodeLoadReport() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        IZnodeLoadReport reporter = iZnodeLoadReport;
        if(null == iZnodeLoadReport){
            String configReporter = panda.getPandaConfig().getZnodeLoadReporter();
            if(null != configReporter && (!"".equalsIgnoreCase(configReporter))){
                reporter = (IZnodeLoadReport) Thread.currentThread().getContextClassLoader().loadClass(panda.getPandaConfig().getZnodeLoadReporter()).newInstance();
            }
        }
        return reporter;
    }
}
