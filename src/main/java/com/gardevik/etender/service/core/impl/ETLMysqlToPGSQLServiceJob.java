/*
 * Runs a daily job on Guava's AbstractScheduledService that calls MysqlETLTask.doETLTask and
 * prints the elapsed time, but only when the configured app type is "postgresql". Any other type
 * makes each iteration do nothing. startUp and shutDown only write a log line.
 */
package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.service.core.etl.MysqlETLTask;
import com.google.common.base.Objects;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 定时任务job
 *
 */
@Component
public class ETLMysqlToPGSQLServiceJob extends AbstractScheduledService {
	private Logger log = LoggerFactory.getLogger(this.getClass());
	private AppTypeProperties appTypeProperties;
	private MysqlETLTask mysqlETLTask;



	public ETLMysqlToPGSQLServiceJob(AppTypeProperties appTypeProperties, MysqlETLTask mysqlETLTask){
		this.appTypeProperties=appTypeProperties;
		this.mysqlETLTask=mysqlETLTask;
	}

	@Override
	protected void runOneIteration() throws Exception {
		// Guava's Objects.equal accepts null, so an unset type skips the run instead of throwing.
		if(Objects.equal(appTypeProperties.getType(),"postgresql")){

			long startTime=System.currentTimeMillis();   //获取开始时间

			this.mysqlETLTask.doETLTask();

			long endTime=System.currentTimeMillis(); //获取结束时间
			// Integer division drops the remainder, so a 1999 ms run prints "1s" and a 999 ms run
			// prints "0s".
			System.out.println("ETLMysqlToPGSQLServiceJob 程序运行时间： "+(endTime-startTime)/1000+"s"); //输出程序运行时间
		}

	}



	@Override
	protected void startUp() throws Exception {
		log.info("TaskSchedulerJob start ..........");
	}

	@Override
	protected void shutDown() throws Exception {
		log.info("TaskSchedulerJob end ..........");
	}

	// 配置schedule任务 间隔周期为 1天
	@Override
	protected Scheduler scheduler() {
        // With an initial delay of zero, the first run starts as soon as the service starts, then
        // repeats every day.
        return newFixedRateSchedule(0, 1, TimeUnit.DAYS);
	}

}
