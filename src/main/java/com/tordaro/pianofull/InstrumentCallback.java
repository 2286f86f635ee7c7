/*
 * Receives the outcome of Instrument.load: completion or the exception that stopped it.
 */
package com.tordaro.pianofull;

public interface InstrumentCallback {

	void onComplete(Instrument instrument);
	
	void onError(Instrument instrument, Exception e);
}
