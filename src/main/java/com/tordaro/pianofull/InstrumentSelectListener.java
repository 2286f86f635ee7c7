package com.tordaro.pianofull;

/**
 * Receives instrument select events
 * @see InstrumentPanel
 * @see  Instrument
 */
public interface InstrumentSelectListener {

	/**
	 * Receives the entry the user picked from the panel's loaded list.
	 */
	public abstract void onInstrumentSelected(Instrument instrument);

}
