/*
 * Sends events on EventBus topics through RefBroadcastEventBusSender and answers them from
 * RefBroadcastEventBusExecutor subclasses. The first test runs TestEvent with System.out captured,
 * waits for its output, then parses every reply line. The second test uses RecordingExecutor for
 * two cases. A blocking send on REFUSE runs in another thread, bounded by a timeout. A
 * fire-and-forget send on FIRE is collected through a queue.
 */
package org.dalreza.server.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bushe.swing.event.annotation.EventTopicSubscriber;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusDescriptor;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusResult;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusSender;
import org.dalreza.server.event.test.POJODescriptor;
import org.dalreza.server.event.test.TestEvent;
import org.junit.Test;

/**
 * Events sent over EventBus with RefBroadcastEventBusSender and answered by a RefBroadcastEventBusExecutor.
 */
public class RefBroadcastEventBusTest {

	/**
	 * TestEvent's ten threads each send two events and print "name->name->result"; every sender must get the
	 * reply to its own event.
	 */
	@Test
	public void testEventGetsEachReplyBackToItsSender() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The autoflushing stream makes each printed line visible in the buffer at once. The
		// finally block restores System.out even when waiting fails.
		System.setOut(new PrintStream(printed, true));
		try {
			new TestEvent();
			long end = System.currentTimeMillis() + 20000;
			// Waits up to 20 seconds for 40 arrows: ten threads times two events gives 20 reply
			// lines, each with two "->".
			while (count(printed.toString(), "->") < 40 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		} finally {
			System.setOut(out);
		}
		// The groups are sender, event name, result kind and value. Every value must equal the
		// event name, and for a plain "risultato" the sender must also equal the name.
		Matcher replies = Pattern.compile("(\\S+)->(\\S+)->(risultato(?: d'aggiornamento)?):(\\S+)").matcher(printed.toString());
		int inserted = 0;
		int updated = 0;
		while (replies.find()) {
			assertEquals(replies.group(2), replies.group(4));
			if (replies.group(3).equals("risultato")) {
				assertEquals(replies.group(1), replies.group(2));
				inserted++;
			} else {
				updated++;
			}
		}
		assertEquals(10, inserted);
		assertEquals(10, updated);
	}

	private int count(String text, String part) {
		// A limit of -1 keeps trailing empty strings, so a trailing match still counts. For
		// example, "a->b->" splits into 3 pieces, which is 2 occurrences.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Answers REFUSE with OPERATION_ABORTED and records what reaches FIRE.
	 */
	public static class RecordingExecutor extends RefBroadcastEventBusExecutor<POJODescriptor> {
		/**
		 * Capacity 5. add throws IllegalStateException once the queue is full.
		 */
		final BlockingQueue<RefBroadcastEventBusDescriptor<POJODescriptor>> fired = new ArrayBlockingQueue<RefBroadcastEventBusDescriptor<POJODescriptor>>(5);

		@EventTopicSubscriber(topic = "FIRE")
		public void fire(String topic, RefBroadcastEventBusDescriptor<POJODescriptor> descriptor) {
			fired.add(descriptor);
		}

		@EventTopicSubscriber(topic = "REFUSE")
		public void refuse(String topic, RefBroadcastEventBusDescriptor<POJODescriptor> descriptor) {
			// The reply carries OPERATION_ABORTED as its scope and "refused x" as its result
			// object.
			sendResponse(OPERATION_ABORTED, descriptor, "refused " + descriptor.getObjectFired().getName());
		}
	}

	@Test
	public void abortedRepliesAndFireAndForget() throws Exception {
		RecordingExecutor executor = new RecordingExecutor();
		final POJODescriptor payload = new POJODescriptor();
		payload.setName("x");

		ExecutorService waiting = Executors.newSingleThreadExecutor();
		Future<RefBroadcastEventBusResult<POJODescriptor>> reply = waiting
				.submit(() -> new RefBroadcastEventBusSender<POJODescriptor, String>(payload, "REFUSE").sendEventAndWaith());
		RefBroadcastEventBusResult<POJODescriptor> result = reply.get(10, TimeUnit.SECONDS);
		waiting.shutdown();
		assertEquals(RefBroadcastEventBusExecutor.OPERATION_ABORTED, result.getResultScope());
		assertEquals("refused x", result.getResultObject());

		new RefBroadcastEventBusSender<POJODescriptor, String>(payload, "FIRE").sendEvent();
		RefBroadcastEventBusDescriptor<POJODescriptor> received = executor.fired.poll(10, TimeUnit.SECONDS);
		// The executor receives the very payload instance that was sent. A fire-and-forget send
		// carries no event ID.
		assertTrue(received.getObjectFired() == payload);
		assertNull(received.getEventID());
	}
}
