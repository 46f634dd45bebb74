/*
 * Every second, moves rows in the ETL task table through status 0 waiting, 1 running, 2 success
 * and 3 failure. On the first iteration, if the table is empty, it seeds one task per query
 * project. Each iteration then starts waiting tasks on the shared executor, capped so that the
 * stored running count plus new starts stays at five. Each task is marked running before
 * submission, and its callbacks set success or failure. When an iteration finds no waiting tasks,
 * the service stops itself.
 */
package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.common.thread.ListeningExecutorServiceImp;
import com.gardevik.etender.dao.ETLTaskMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.domain.ETLTask;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.service.core.i.TBQClientService;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 定时任务job
 *
 */
@Component
public class ETLServiceJob extends AbstractScheduledService {
	private Logger log = LoggerFactory.getLogger(this.getClass());
	private ETLTaskMapper etlTaskMapper;
	private ListeningExecutorServiceImp listeningExecutorServiceImp;
	private TBQClientService tBQClientService;
	private Project_QueryMapper projectMapper;
	/**
	 * Cleared before the count query, so seeding is tried at most once, even if the count or the
	 * seeding throws.
	 */
	private boolean isNeedInit = true;



	public ETLServiceJob(ETLTaskMapper etlTaskMapper,ListeningExecutorServiceImp listeningExecutorServiceImp,TBQClientService tBQClientService,Project_QueryMapper projectMapper){
		this.etlTaskMapper=etlTaskMapper;
		this.listeningExecutorServiceImp=listeningExecutorServiceImp;
		this.tBQClientService = tBQClientService;
		this.projectMapper =projectMapper;
	}

	@Override
	protected void runOneIteration() throws Exception {
		try {
			if(isNeedInit){
				isNeedInit = false;
				int all = this.etlTaskMapper.countAll();
				if(all == 0){
					initTasks();
				}
			}

			// 状态: 0 等待, 1 运行中
			List<ETLTask> waitingTasks = this.etlTaskMapper.findAllByStatus(0);
			List<ETLTask> runingTasks = this.etlTaskMapper.findAllByStatus(1);
			int runCount = 0;
			if(runingTasks!=null&&runingTasks.size()>0){
				runCount = runingTasks.size();
			}
			List<ETLTask> needRuns = null;
			// Worked example: with 3 running and 10 waiting the limit is 2, so subList(0, 2)
			// starts two tasks. With 5 or more running the limit is 0 and nothing starts.
			if(waitingTasks.size()>Math.max(0, 5-runCount)){
				needRuns = waitingTasks.subList(0, Math.max(0, 5-runCount));
			}else{
				needRuns = waitingTasks;
			}

			needRuns.forEach(task->{
				startTask(task);
			});
			// waitingTasks was read at the start of this iteration, so the service stops only when
			// that read was empty. stopAsync ends further iterations only.
			if(waitingTasks.size()==0){
				this.stopAsync();
			}
		}catch (Exception e){
			log.error(e.getMessage());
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

	// 配置schedule任务 间隔周期为 1秒
	@Override
	protected Scheduler scheduler() {
		return newFixedRateSchedule(0, 1, TimeUnit.SECONDS);
	}

	/**
	 * findOne is checked per project so a project that already has a task row gets no duplicate.
	 */
	private void initTasks(){
		List<Project_Query>  pros=	this.projectMapper.loadAllQueryProject();
		pros.forEach(pro->{
			ETLTask task = this.etlTaskMapper.findOne(pro.getQueryprojectid());
			if(task==null){
				task = ETLTask.createTask(pro.getQueryprojectid());
				this.etlTaskMapper.save(task.projectId,task.status);
			}
		});
	}

	/**
	 * The status is saved as 1 before submission so the next second's iteration counts this task
	 * as running and does not pick it again. Returns false only for a null task.
	 */
	private boolean startTask(final ETLTask task){
		if(task!=null){
			// 1: 运行中
			task.status = 1;
			etlTaskMapper.updateStatus(task.projectId,task.status);

			listeningExecutorServiceImp.newTask(new ETLJobTask(task) {
				@Override
				public void onSuccess() {
					// 2: 成功
					eTLTask.status = 2;
					etlTaskMapper.updateStatus(eTLTask.projectId,eTLTask.status);
				}

				@Override
				public void onFailure(Throwable thrown) {
					log.info(thrown.getMessage());
					// 3: 失败
					eTLTask.status = 3;
					etlTaskMapper.updateStatus(eTLTask.projectId,eTLTask.status);
				}

				@Transactional( propagation =Propagation.REQUIRED, isolation = Isolation.DEFAULT,
				                timeout = 36000,
				                rollbackFor = Exception.class)
				@Override
				public void run() throws Exception {
					// 1: 运行中
					eTLTask.status = 1;
					etlTaskMapper.updateStatus(eTLTask.projectId,eTLTask.status);
					// The task's status is written as 1 again when it actually starts on the
					// executor, then the project's ETL runs by its id.
					tBQClientService.etlSubProject(eTLTask.projectId);

				}
			});

			return true;
		}
		return false;
	}

	/**
	 * Carries the task record so the anonymous callbacks can update its status by project id.
	 */
	public static abstract class ETLJobTask extends ListeningExecutorServiceImp.Task<ETLTask>{
		public ETLTask eTLTask;
		public ETLJobTask(ETLTask eTLTask){
			this.eTLTask = eTLTask;
		}
	}

	public class RunFailException extends  RuntimeException{
		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Instantiates a new runtime exception.
		 *
		 * @param msg
		 *            the msg
		 */
		public RunFailException(String msg) {
			super(msg);
		}

		/**
		 * Instantiates a new runtime exception.
		 *
		 * @param msg
		 *            the msg
		 * @param t
		 *            the cause
		 */
		public RunFailException(String msg, Throwable t) {
			super(msg, t);
		}
	}
}
