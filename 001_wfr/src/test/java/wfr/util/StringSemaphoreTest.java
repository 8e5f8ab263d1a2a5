/*
 * Checks acquire with a timeout and release on a single key. While the main thread holds the key,
 * a second thread waits up to 5 s for it. After the release, the main thread tries again and races
 * that waiter, and exactly one of the two may end up holding the key.
 */
package wfr.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Bloqueio por nome de arquivo, como saveDBFile e getDBFile o usam.
 */
public class StringSemaphoreTest {

	@Test
	public void quemEsperavaEQuemChegouDepoisNaoSeguramJuntos() throws Exception {
		String chave = "arquivo";
		assertTrue(StringSemaphore.acquire(chave, 1000));
		CountDownLatch esperando = new CountDownLatch(1), segurou = new CountDownLatch(1);
		new Thread(() -> {
			esperando.countDown();
			if (StringSemaphore.acquire(chave, 5000))
				segurou.countDown();
		}).start();
		esperando.await();
		// The pause lets the second thread block inside acquire before the release, so it is
		// really waiting when the key is freed.
		Thread.sleep(200);
		StringSemaphore.release(chave);
		// um terceiro chega logo após a liberação
		boolean terceiro = StringSemaphore.acquire(chave, 1000);
		boolean segundo = segurou.await(500, TimeUnit.MILLISECONDS);
		// At least one of the two must get the key, and the next assertion forbids both.
		assertTrue(terceiro || segundo);
		assertFalse("dois seguram a mesma chave", terceiro && segundo);
	}
}
