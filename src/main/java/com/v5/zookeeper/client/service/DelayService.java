/*
 * Registers batches of service descriptions as ephemeral znodes, once a connection exists. Batches
 * are queued with addServiceBeans. A task on Panda's executor polls until Panda reports a
 * connection, then blocks on the queue and writes each service as JSON to <service
 * parent>/<name>/<short id>. It records the written paths in Panda. Every batch taken is also
 * kept, so serviceRegistAfterReconnect can queue them all again after a new session, when the
 * ephemeral nodes are gone.
 */
package com.v5.zookeeper.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.v5.zookeeper.client.Panda;
import com.v5.zookeeper.client.bean.ServiceBean;
import com.v5.zookeeper.client.bean.ServiceWithPathBean;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 延迟服务,以提供服务的注册
 *
 */
public class DelayService implements InitializingBean {

    private Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Autowired
    private Panda panda;

    @Autowired
    private ZnodeService znodeService;

    /**
     * Holds pending batches; take blocks the registration thread until one arrives.
     */
    private final LinkedBlockingDeque<List<ServiceBean>> serviceBeans = new LinkedBlockingDeque<List<ServiceBean>>();

    /**
     * Every batch taken so far, remembered so all of them can be queued again after a session is
     * lost.
     */
    private final CopyOnWriteArrayList<List<ServiceBean>> takenServiceBeans = new CopyOnWriteArrayList<List<ServiceBean>>();

    public void addServiceBeans(List<ServiceBean> list){
        serviceBeans.add(list);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // 有可能没有连接成功就需要进行服务注册，需要加入这个延迟注册服务

        panda.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // Checks the connection every 100 ms while it is down. Once connected, each pass
                // handles one batch. Any failure other than an interrupt is logged and the loop
                // goes on.
                while (true){
                    try{
                        if(!panda.isConnected()){
                            Thread.sleep(100);
                            continue;
                        }
                        serviceRegist();
                    } catch (InterruptedException e){
                        // The executor is shutting down.
                        return;
                    } catch (Exception e){
                        LOGGER.error(e.getMessage(),e);
                    }
                }
            }
        });
    }

    /**
     * 服务注册
     */
    private void serviceRegist() throws InterruptedException {
        LOGGER.info("[zookeeper-service] wait to get service bean.");

        List<ServiceBean> serviceBeanList = serviceBeans.take();
        // addIfAbsent compares lists with equals, so a batch queued again after a reconnect is not
        // stored a second time.
        takenServiceBeans.addIfAbsent(serviceBeanList);

        List<ServiceWithPathBean> loadPaths = new ArrayList<ServiceWithPathBean>();

        // The node path is <service parent>/<name>/<short id>; with no configured node id the
        // short id is the one random id HostUtils keeps for the process.
        for(ServiceBean bean : serviceBeanList){
            // 创建微服务信息
            String currentPath = getServiceParentPath(bean) + "/" + znodeService.getCurrentZnodeShortPath(panda.getPandaConfig());
            try{
                ObjectMapper objectMapper = new ObjectMapper();
                String data = objectMapper.writeValueAsString(bean);
                try{
                    // Deleting first removes a node left from an earlier registration. A failure
                    // here, such as the node not existing, is ignored so that the create still
                    // runs.
                    panda.getCuratorFramework().delete().forPath(currentPath);
                }catch (Exception e){
                    // ignore
                }

                // The node is ephemeral, so it disappears when the session ends; that is why
                // batches are registered again after a lost session.
                panda.getCuratorFramework().create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(currentPath,data.getBytes(Charset.forName("utf-8")));
                ServiceWithPathBean serviceWithPathBean = new ServiceWithPathBean();
                serviceWithPathBean.setPath(currentPath);
                serviceWithPathBean.setServiceBean(bean);
                loadPaths.add(serviceWithPathBean);
            } catch (Exception e){
                LOGGER.error("fails to regist service.service:{}",bean,e);
                // A service that fails is logged and left out of loadPaths; the other services in
                // the batch still register.
                continue;
            }
            LOGGER.info("[service-regist].service:{}",bean);
        }
        // Hands Panda only the paths this batch registered successfully.
        panda.setCurrentZnodeServicePaths(loadPaths);
    }

    private String getServiceParentPath(ServiceBean bean){
        return panda.getPandaConfig().getZnodeServiceParentPath() + "/" + bean.getName();
    }

    /**
     * Queues every batch taken so far again; does nothing if none has been taken yet.
     */
    public void serviceRegistAfterReconnect(){
        serviceBeans.addAll(takenServiceBeans);
    }

}
