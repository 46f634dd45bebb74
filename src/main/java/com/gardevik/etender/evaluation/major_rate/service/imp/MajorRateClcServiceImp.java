/*
 * Queues major-rate calculations on a single-thread executor and counts, per project, the tasks
 * that are queued or running. While a project's count is non-zero, reads of its results return
 * null instead of stale or partial data. startClcTask queues work only when the project's bill
 * item file exists. It raises the count before submitting, and both the first and third callbacks
 * handed to the task lower it again.
 */
package com.gardevik.etender.evaluation.major_rate.service.imp;

import com.gardevik.etender.common.thread.OneThreadExecutorServiceImp;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.major_rate.service.BillItemFileService;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateClcService;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateService;
import com.gardevik.etender.evaluation.major_rate.task.MajorRateClcTask;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;

@Service
public class MajorRateClcServiceImp implements MajorRateClcService {
    private final OneThreadExecutorServiceImp oneThreadExecutorServiceImp;
    /**
     * Maps projectId to its pending task count. An entry is removed when the count reaches zero,
     * so containsKey alone means "busy".
     */
    private final ConcurrentHashMap<Integer, Integer> taskCache =  new ConcurrentHashMap<>();
    private final MajorRateService majorRateService;
    private final BillItemFileService billItemFileService;

    public MajorRateClcServiceImp(OneThreadExecutorServiceImp oneThreadExecutorServiceImp, MajorRateService majorRateService, BillItemFileService billItemFileService) {
        this.oneThreadExecutorServiceImp = oneThreadExecutorServiceImp;
        this.majorRateService = majorRateService;
        this.billItemFileService = billItemFileService;
    }

    @Override
    public void startClcTask(MajorRateServiceImp.MajorRateParms parms) {
        if(billItemFileService.exists(parms.getProjectId())){
            // The count is raised before submission, so a read made just after this call already
            // sees the project as busy.
            increment(parms.getProjectId());
            oneThreadExecutorServiceImp.newTask(new MajorRateClcTask(()-> decrement(parms.getProjectId()), ()-> majorRateService.doGroupMajorRate(parms), ()-> decrement(parms.getProjectId())));
        }
    }

    /**
     * Synchronized because the get-then-put pair must not interleave with decrement running on the
     * executor thread. ConcurrentHashMap alone does not make that sequence atomic.
     */
    private synchronized void increment(int projectId){
        Integer taskCount = taskCache.get(projectId);
        if(taskCount == null){
            taskCount = 0;
        }
        taskCount = taskCount + 1 ;
        taskCache.put(projectId, taskCount);
    }
    
    /**
     * For example, a count of 2 becomes 1 and stays in the map, while a count of 1 becomes 0 and
     * is removed. A missing key stays absent.
     */
    private synchronized void decrement(int projectId){
        Integer taskCount = taskCache.get(projectId);
        if(taskCount == null) {
            taskCache.remove(projectId);
        } else {
            --taskCount;
            if(taskCount == 0){
                taskCache.remove(projectId);
            } else {
                taskCache.put(projectId, taskCount);
            }
        }
    }
    
    @Override
    public List<MajorRate> getMajorRateData(int projectId) {
        List<MajorRate> result = null;
        // A null result tells the caller a calculation is still pending. An empty list means
        // nothing has been stored.
        if(!taskCache.containsKey(projectId)){
            result = majorRateService.findMajorRateData(projectId);
            if(result == null){
                result = Lists.newArrayList();
            }
        }
        return result;
    }

    /**
     * A single-method callback with no arguments, usable as a lambda target.
     */
    public interface MajorRateCallback {
        void doCallback();
    }
}
