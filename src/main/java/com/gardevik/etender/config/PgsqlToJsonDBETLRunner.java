/*
 * Runs first among the ordered application runners and, in evaluation mode, starts the ETL task
 * before the order-2 upgrade runner.
 */
package com.gardevik.etender.config;

import com.gardevik.etender.evaluation.etl.JsonDBETLTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class PgsqlToJsonDBETLRunner implements ApplicationRunner{
	
	@Autowired
	private JsonDBETLTask jsonDBETLTask;
	@Autowired
	private AppTypeProperties appTypeProperties;
	
	public final AtomicBoolean init = new AtomicBoolean(false);

	@Override
	public void run(ApplicationArguments args) {
		try{
			if(appTypeProperties.isEvaluate()){
				System.out.println("ETL START");
				jsonDBETLTask.startETLTask();
				System.out.println("ETL END");
			}
			// Also set outside evaluation mode, so false means only that startup has not reached
			// this point. Any exception prints and exits the JVM with status 1, which stops
			// startup.
			init.set(true);
		}catch(Exception e){
			e.printStackTrace();
            System.exit(1);
		}
		
	}

}
