/*
 * Contract for file-conversion tasks: register one to get an id, start it by that id, then look up
 * its status or the task itself.
 */
package com.gardevik.etender.common.task;

import com.gardevik.etender.domain.FileConvertTask;

public interface TaskService {
	void setTaskStatus(FileConvertTask task, int status);
	int getTaskStatus(FileConvertTask task);
	int getTaskStatus(String taskId);
	String createTask(FileConvertTask file);
	boolean startTask(String taskId);
	int findStatus(String taskId);
	FileConvertTask findTask(String taskId);
}
