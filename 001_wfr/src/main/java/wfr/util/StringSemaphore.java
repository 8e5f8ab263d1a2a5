/*
 * Gives mutual exclusion per string key: each key maps to a fair one-permit Semaphore created on
 * demand. acquire waits for it with a timeout, and release frees it and drops the map entry.
 */
package wfr.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StringSemaphore {
	private static Logger logger = Logger.getLogger(StringSemaphore.class); 
	private static ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<String, Semaphore>();  
	
	/**
	 * Acts only if the permit is taken; the entry is removed before the permit returns, so threads
	 * waiting on this semaphore wake and then retry in acquire.
	 */
	public static final void release(String value) {
		Semaphore s = getSemaphore(value);
		if(s.availablePermits() == 0) {
			semaphores.remove(value);
			s.release(1);
		}
	}
	
	public static final boolean acquire(String value, long timeoutMillis) {
		try {
			Semaphore s = getSemaphore(value);
			if (!s.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS))
				return false;
			// release() pode ter descartado este semáforo durante a espera: só vale se ainda (ou de novo) for o da chave
			synchronized (semaphores) {
				Semaphore current = semaphores.putIfAbsent(value, s);
				if (current == null || current == s)
					return true;
			}
			s.release(1);
			// Retrying restarts the full timeout, so the total wait can exceed timeoutMillis.
			return acquire(value, timeoutMillis);
		} catch (InterruptedException e) {
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * Rechecks under the map lock so two threads never create different semaphores for one key.
	 */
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
