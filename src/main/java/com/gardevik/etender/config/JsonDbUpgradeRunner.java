/*
 * Runs the JSON database upgrade task once at startup in evaluation mode, ordered after the
 * order-1 ETL runner.
 */
package com.gardevik.etender.config;

import com.gardevik.etender.evaluation.dbupgrade.JsonDbUpgradeTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
public class JsonDbUpgradeRunner implements ApplicationRunner {
    @Autowired
    private JsonDbUpgradeTask upgradeTask;
    @Autowired
    private AppTypeProperties appTypeProperties;
    
    /**
     * Becomes true only after upgradeTask.run returns normally. It stays false outside evaluation
     * mode or when the task throws; in that case the error is printed and startup continues.
     */
    public final AtomicBoolean init = new AtomicBoolean(false);
    
    @Override
    public void run(ApplicationArguments args) {
        if (appTypeProperties.isEvaluate()) {
            try {
                System.out.println("Upgrade begin");
                upgradeTask.run();
                init.set(true);
                System.out.println("Upgrade end");
            } catch (Exception e) {
                System.out.println("Upgrade except");
                e.printStackTrace();
            }
        }
    }
}
