/*
 * Stand-in for the billing helper's result: a store response code and its message. Part of the
 * billing stand-in described in BillingHelper.
 */
package com.a.a.b;

public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isFailure() {
		return response != BillingHelper.RESPONSE_OK;
	}

	public String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
