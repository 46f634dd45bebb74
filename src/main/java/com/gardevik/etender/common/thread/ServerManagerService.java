/*
 * Groups the listening executor and the single-thread executor under one Guava ServiceManager and
 * starts both from the constructor. Starting is asynchronous, so isHealthy can read false until
 * both services reach RUNNING; TaskServiceImp checks it before queueing any work.
 */
package com.gardevik.etender.common.thread;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * 一个服务管理
 *
 */
@Component
@Import(ListeningExecutorServiceImp.class)
public class ServerManagerService {
	
	private ServiceManager manager;
	private Set<Service> services = new HashSet<Service>();
	
	public ServerManagerService(ListeningExecutorServiceImp listeningExecutorServiceImp,
			OneThreadExecutorServiceImp oneThreadExecutorServiceImp){
		services.add(listeningExecutorServiceImp);
		services.add(oneThreadExecutorServiceImp);
		this.manager = new ServiceManager(services);
		// The listener callbacks are empty, so state changes are not acted on here.
		this.manager.addListener(new ServiceManager.Listener() {
		     public void stopped() {
		    	 
		     }
		     public void healthy() {
		    	 
		     }
		     public void failure(Service service) {
		    	 
		     }

		   }, MoreExecutors.directExecutor());
		startServiceManager();
	}
	
	/**
	 * Only registers a JVM shutdown hook; nothing stops until the JVM exits, and each call adds
	 * another hook.
	 */
	public void shutdown(){
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				try {
					// Waits at most five seconds for both services to stop; on timeout the hook
					// simply returns.
					manager.stopAsync().awaitStopped(5L, TimeUnit.SECONDS);
		        } catch (final TimeoutException timeout) {
		        }
			}
		});
	}
	
	public void startServiceManager(){
		manager.startAsync();
	}
	
	public boolean isHealthy(){
		return this.manager.isHealthy();
	}
	
	public ImmutableMultimap<Service.State, Service> servicesByState(){
		return this.manager.servicesByState();
	}
}
