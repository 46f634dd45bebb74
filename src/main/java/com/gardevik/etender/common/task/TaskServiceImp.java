/*
 * Registers file-conversion tasks under generated ids and runs them on the shared listening
 * executor. A task object lives in a static Guava cache, while its integer status lives separately
 * in the Spring cache named FILECONVERTTASKSTATUS, so either can outlive the other. createTask
 * must come first: it sets the id and the WAITING status that startTask and the lookups rely on. A
 * started task moves to RUNNING, then to DONE or FAIL.
 */
package com.gardevik.etender.common.task;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.thread.ListeningExecutorServiceImp;
import com.gardevik.etender.common.thread.ServerManagerService;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.FileConvertTask;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class TaskServiceImp implements TaskService{	
	private Logger log = LoggerFactory.getLogger(getClass());

    private ServerManagerService serverManagerService;
	
	private ListeningExecutorServiceImp listeningExecutorServiceImp;
	
	private StorageService storageService;
	
	private CacheManager cacheManager;
	
	/**
	 * Static, so every instance shares it; an entry expires two hours after it is put, after which
	 * startTask and findTask treat the id as unknown.
	 */
	public static Cache<String,FileConvertTask> fileConvertTaskMapCache= CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.HOURS).build();
	
	private static final String FILECONVERTTASKSTATUS = "FILECONVERTTASKSTATUS";
	
	public TaskServiceImp(ServerManagerService serverManagerService,
			ListeningExecutorServiceImp listeningExecutorServiceImp,
			CacheManager cacheManager,
			StorageService storageService) {
		this.serverManagerService = serverManagerService;
		this.listeningExecutorServiceImp = listeningExecutorServiceImp;
		this.storageService = storageService;
		this.cacheManager = cacheManager;
	}
    
	@Override
	public void setTaskStatus(FileConvertTask task,int status) {
		setTaskStatus(task.id,status);
	}

	public void setTaskStatus(String taskId,int status) {
		org.springframework.cache.Cache cache = cacheManager.getCache(FILECONVERTTASKSTATUS);
		cache.put(taskId, status);
	}

	@Override
	public int getTaskStatus(FileConvertTask task) {		
		return getTaskStatus(task.id);
	}
	
	@Override
	public int getTaskStatus(String taskId) {
		org.springframework.cache.Cache cache = cacheManager.getCache(FILECONVERTTASKSTATUS);
		Integer status = cache.get(taskId, Integer.class);
		// An id with no status entry, whether never created or evicted, reads as FAIL rather than
		// null.
		return status ==null ? FileConvertTask.FAIL:status;
	}

	@Override
	public String createTask(FileConvertTask fileConvertTask) {
		// The id doubles as the stored file's name, since doConvert loads the uploaded source by
		// this id.
		String taskId = ObjectId.id();
		fileConvertTask.id = taskId;	
		fileConvertTaskMapCache.put(taskId, fileConvertTask);
		setTaskStatus(taskId, FileConvertTask.WAITING);
		return taskId;
	}
	
	@Override
	public boolean startTask(String taskId) {
		FileConvertTask fileConvertTask = fileConvertTaskMapCache.getIfPresent(taskId);
		if (fileConvertTask != null) {
			// If the executor services are not all running, the task is marked FAIL at once and
			// nothing is queued; a false return also covers an id with no cached task, whose
			// status is left untouched.
			if(serverManagerService.isHealthy()){
				listeningExecutorServiceImp.newTask(new FileTask(fileConvertTask){
					@Override
					public void onSuccess() {
						// Only RUNNING is promoted to DONE, so a status already changed to
						// something else is not overwritten.
						if(getTaskStatus(taskId) == FileConvertTask.RUNNING){
							setTaskStatus(taskId,FileConvertTask.DONE);
						}
						fileConvertTask.finishTime = System.currentTimeMillis();
					}
					@Override
					public void onFailure(Throwable thrown) {
						log.info(thrown.getMessage());	
						setTaskStatus(taskId, FileConvertTask.FAIL);
					}
					@Override
					public void run() throws Exception {
						setTaskStatus(taskId,FileConvertTask.RUNNING);
						String fileName = fileConvertTask.id;
						boolean isFail = doConvert(fileName, fileConvertTask);
					    // doConvert reports failure by returning true; throwing here makes the run
					    // end exceptionally instead of returning normally.
					    if(isFail){
					    	throw new RunFailException("run task fail");
					    }
					}
					private boolean doConvert(String fileName, FileConvertTask fileConvertTask)
							throws Exception {
						boolean isFail = true;
						// For a zip, the archive stored under the id in the source directory is
						// unpacked into the unzip directory, and every entry of the same-named
						// directory there becomes the task's input.
						if(fileConvertTask.isZip){
							Resource zipFile = storageService.loadFile(fileName, "tbq-client-source-file-dir");
							if(zipFile.getFile() != null && zipFile.getFile().exists() && zipFile.getFile().isFile()){
								boolean isUnzip = storageService.unZipFile(zipFile.getFile(),"tbq-client-unzip-file-dir", "YOUR_ZIP_PASSWORD");
								if(isUnzip){
									Resource storeDir = storageService.loadFile(fileName,"tbq-client-unzip-file-dir");
									if(storeDir.getFile() != null && storeDir.getFile().exists() && storeDir.getFile().isDirectory()){
										fileConvertTask.files = storeDir.getFile().listFiles();
										fileConvertTask.run();
										isFail = false;
									}
								}
							}
						} else {
							// For a plain file, the single stored file is the only input; unlike
							// the zip branch, it is not checked to be a regular file.
							Resource rootFile = storageService.loadFile(fileName, "tbq-client-source-file-dir");
							if(rootFile.getFile() != null && rootFile.getFile().exists()){
								fileConvertTask.files = new File[]{rootFile.getFile()};
								fileConvertTask.run();
								isFail = false;
							}
						}
						// isFail stays true whenever a file or directory is missing or unzipping
						// fails, and in those cases the task's run is never called.
						return isFail;
					}
				});
				return true;
			}
			setTaskStatus(taskId, FileConvertTask.FAIL);
			return false;
		} else {
			return false;
		}
	}
	
	public static class RunFailException extends RuntimeException{
		private static final long serialVersionUID = 1L;

		public RunFailException(String message) {
			super(message);
		}
		
		public RunFailException(String message, Throwable cause) {
			super(message, cause);
		}
	}


	/**
	 * Holds the task so that anonymous subclasses, such as the one in startTask, can reach it; the
	 * callbacks come from those subclasses.
	 */
	public static abstract class FileTask extends ListeningExecutorServiceImp.Task<FileConvertTask>{
		public FileConvertTask fileConvertTask;
		public FileTask(FileConvertTask fileConvertTask){
			this.fileConvertTask = fileConvertTask;
		}
	}

	@Override
	public int findStatus(String id) {
		return getTaskStatus(id);
	}

	@Override
	public FileConvertTask findTask(String id) {
		return fileConvertTaskMapCache.getIfPresent(id);
	}
}
