// Stand-in for the Facebook SDK's SessionLoginBehavior: the stand-in login has a single path.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
