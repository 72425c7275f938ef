import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(1)
class TitleTest {

	@Test
	void clickIgnoredWhileLoadingThenStartsBackingLoopThroughTheChain() throws Exception {
		boombox b = Game.loaded();
		assertTrue(b.titleScreen.isActive());

		// A loader still at work: the click is ignored.
		Thread loader = b.loaderThread;
		CountDownLatch done = new CountDownLatch(1);
		// While loaderThread is alive the click must be ignored; the latch keeps this thread alive
		// until the click is tried.
		b.loaderThread = new Thread(() -> {
			try { done.await(); } catch(InterruptedException e) { }
		});
		b.loaderThread.start();
		b.mousePressed();
		assertTrue(b.titleScreen.isActive());
		done.countDown();
		b.loaderThread.join();
		b.loaderThread = loader;

		b.mousePressed();
		assertFalse(b.titleScreen.isActive());
		assertTrue(b.jamSyncer.isJamPlaying(b.allJams.get(0)));
		// Only the chain from jamSyncer reaches the line out with sound.
		Game.waitFor(() -> b.mainOut.mix.level() > 0.01f);
		assertTrue(b.mainOut.mix.level() > 0.01f);
		assertEquals(2, b.allJams.get(0).channelCount());
	}
}
