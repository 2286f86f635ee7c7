/*
 * ResourceManager maps IO failures to NETWORK_ERROR and every other failure to UNEXPECTED_ERROR.
 */
package com.batch.android;

/**
 * Why a web-service call failed: no answer, a refused code, or an answer that could not be used.
 */
public enum FailReason {
    NETWORK_ERROR,
    INVALID_CODE,
    UNEXPECTED_ERROR
}
