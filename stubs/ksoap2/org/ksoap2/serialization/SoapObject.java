// Stands in for ksoap2's SoapObject.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;

public class SoapObject {
	public final String namespace;
	public final String name;
	public final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * A repeated name overwrites the earlier value here; ksoap2 appends another property.
	 */
	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}
}
