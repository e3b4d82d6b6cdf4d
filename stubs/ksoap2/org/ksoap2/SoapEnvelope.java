// Stands in for ksoap2's SoapEnvelope.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER10 = 100;
}
