package org.dalreza.server.event.test;

import java.util.UUID;

import org.dalreza.common.helper.RefReflectionHelper;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusResult;
import org.dalreza.server.event.broadcast.RefBroadcastEventBusSender;

public class TestEvent {

	/**
	 * Creating the executor subscribes its handlers, and the threads started afterwards depend on
	 * that subscription. EventBus keeps annotated subscribers by weak reference, so the executor is
	 * held here, where the running threads reach it.
	 */
	private final POJOExecutor executor = new POJOExecutor();

	public TestEvent() throws Exception  {
		RefReflectionHelper.getInstance().getClasses("org.dalreza.server.event.test");
		
		// Ten threads send concurrently, checking that each reply reaches only the sender whose ID
		// it carries.
		for (int i = 0;i < 10;i++) {
			new ThreadTest().start();
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		new TestEvent();
	}
	
	class ThreadTest extends Thread {
		
		public ThreadTest() {
			// The UUID name is sent as the fired object's name, so each printed line should show
			// the thread name repeated.
			setName(UUID.randomUUID().toString());
		}
		
		@Override
		public void run() {
			try {
				POJODescriptor desc =  new POJODescriptor();
				desc.setName(getName());
				RefBroadcastEventBusSender<POJODescriptor, String> eventSender = new RefBroadcastEventBusSender<POJODescriptor,String>(desc, POJOExecutor.INSERIMENTO_ANAGRAFICA);
				RefBroadcastEventBusResult<POJODescriptor> result = eventSender.sendEventAndWaith();
				System.out.println(getName() + "->" + result.getFiredObject().getName() + "->" + result.getResultObject());
				// A new sender gets a new ID for the second event, while the same descriptor is
				// reused.
				eventSender = new RefBroadcastEventBusSender<POJODescriptor,String>(desc, POJOExecutor.AGGIORNAMENTO_ANAGRAFICA);
				result = eventSender.sendEventAndWaith();
				System.out.println(Thread.currentThread().toString() + "->" + result.getFiredObject().getName() + "->" + result.getResultObject());
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
