/*
 * A console driver that takes the utility bean from the Spring context and registers every
 * command-line argument as a service in one batch. It then loops over standard input, answering
 * each line, until end of input. Registration happens before the loop, so the first empty line
 * already shows the service paths.
 */
package com.v5.zookeeper.client.sample;

import com.v5.zookeeper.client.bean.ServiceBean;
import com.v5.zookeeper.client.bean.ServiceWithPathBean;
import com.v5.zookeeper.client.util.PandaUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example start: opens the library's context, registers one service per argument, then answers
 * standard input. A line holding a znode path prints the selections for that path; an empty line
 * prints this process's own znode paths.
 */
public class FrontServerExample {

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("panda-context.xml");
        PandaUtil pandaUtil = context.getBean(PandaUtil.class);

        // Each argument becomes one bean. With no arguments the list is empty but never null.
        List<ServiceBean> serviceBeans = new ArrayList<ServiceBean>();
        for (String name : args) {
            ServiceBean serviceBean = new ServiceBean();
            serviceBean.setName(name);
            serviceBeans.add(serviceBean);
        }
        // All names go in a single call, so they form one batch.
        pandaUtil.serviceRegist(serviceBeans);

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // readLine returns null only at end of input, which ends the loop and main.
        while (null != (line = reader.readLine())) {
            // Trimming makes a line of only spaces count as empty, and strips spaces around a path
            // before it is looked up.
            String path = line.trim();
            if (path.isEmpty()) {
                System.out.println("znode: " + pandaUtil.getCurrentZnodePath());
                System.out.println("load: " + pandaUtil.getCurrentZnodeLoadPath());
                for (ServiceWithPathBean service : pandaUtil.getCurrentZnodeServicePaths()) {
                    System.out.println("service: " + service.getPath());
                }
            } else {
                // Each strategy is asked once per line. Repeating a path therefore shows
                // round-robin moving on while sticky keeps its child.
                System.out.println("children: " + pandaUtil.selectChildrenData(path));
                System.out.println("random: " + pandaUtil.selectRandomChildData(path));
                System.out.println("round-robin: " + pandaUtil.selectRoundRobinChildData(path));
                System.out.println("sticky: " + pandaUtil.selectStickyChildData(path));
            }
        }
    }
}
