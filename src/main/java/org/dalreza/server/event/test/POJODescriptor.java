package org.dalreza.server.event.test;

/**
 * Test payload sent with the events of POJOExecutor.
 */
public class POJODescriptor {

	private String name = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return String.format("POJODescriptor[name=%s]", name);
	}
}
