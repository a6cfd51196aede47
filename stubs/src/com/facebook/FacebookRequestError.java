// Stand-in for the Facebook SDK's FacebookRequestError: why a stand-in Request was refused.
package com.facebook;

public class FacebookRequestError {

	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + message;
	}
}
