// Stands in for ksoap2's SoapSerializationEnvelope.
package org.ksoap2.serialization;

import org.kxml2.kdom.Element;

public class SoapSerializationEnvelope {
	public Element[] headerIn;
	public Element[] headerOut = {};
	public boolean dotNet;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Returns bodyIn whole; ksoap2 returns its first property, or throws a received SoapFault.
	 */
	public Object getResponse() {
		return bodyIn;
	}
}
