package wfr.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StringSemaphore {
	private static Logger logger = Logger.getLogger(StringSemaphore.class); 
	private static ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<String, Semaphore>();  
	
	public static final void release(String value) {
		Semaphore s = getSemaphore(value);
		if(s.availablePermits() == 0) {
			semaphores.remove(value);
			s.release(1);
		}
	}
	
	public static final boolean acquire(String value, long timeoutMillis) {
		try {
			return getSemaphore(value).tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error(e);
			return false;
		}
	}
	
	private static final Semaphore getSemaphore(String value) {
		Semaphore s = semaphores.get(value);
		if(s == null) {
			synchronized (semaphores) {
				s = semaphores.get(value);
				if(s == null) {
					s = new Semaphore(1, true);
					semaphores.put(value, s);
				}
			}
		}
		return s;
	}
}
