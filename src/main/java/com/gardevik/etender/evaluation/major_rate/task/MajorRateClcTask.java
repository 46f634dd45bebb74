/*
 * Adapts three caller-supplied callbacks to the single-thread executor's task lifecycle. The work
 * step runs one callback, success runs another, and failure runs the third and then logs the error
 * message. The task keeps no result of its own, so all state lives in whatever the callbacks
 * capture.
 */
package com.gardevik.etender.evaluation.major_rate.task;

import com.gardevik.etender.common.thread.OneThreadExecutorServiceImp;
import com.gardevik.etender.evaluation.major_rate.service.imp.MajorRateClcServiceImp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MajorRateClcTask extends OneThreadExecutorServiceImp.Task<String> {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private final MajorRateClcServiceImp.MajorRateCallback successCallback;
    private final MajorRateClcServiceImp.MajorRateCallback runCallback;
    private final MajorRateClcServiceImp.MajorRateCallback failCallback;

    public MajorRateClcTask(MajorRateClcServiceImp.MajorRateCallback successCallback, MajorRateClcServiceImp.MajorRateCallback runCallback, MajorRateClcServiceImp.MajorRateCallback failCallback) {
        this.successCallback = successCallback;
        this.runCallback = runCallback;
        this.failCallback = failCallback;
    }

    @Override
    public void run() throws RuntimeException {
        runCallback.doCallback();
    }

    @Override
    public void onSuccess() {
        successCallback.doCallback();
    }

    @Override
    public void onFailure(Throwable t) {
        // The failure callback runs before logging, so it has already run even if reading the
        // throwable's message throws.
        failCallback.doCallback();
        logger.error(t.getMessage());
    }
}
