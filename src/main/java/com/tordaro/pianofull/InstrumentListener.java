/*
 * Receives the outcome of Instrument.download: completion, failure or cancellation.
 */
package com.tordaro.pianofull;

public interface InstrumentListener {

	void onComplete(Instrument instrument);
	
	void onError(Instrument instrument, Exception e);
}
