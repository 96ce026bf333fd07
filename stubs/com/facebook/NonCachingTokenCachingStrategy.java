// Stand-in for the social sign-in SDK's token caching strategy that keeps nothing between runs.
package com.facebook;

public class NonCachingTokenCachingStrategy {
	public NonCachingTokenCachingStrategy() {
	}
}
