/*
 * Holds player options: the mixWithOthers flag and an optional back buffer duration in
 * milliseconds.
 */
package io.flutter.plugins.videoplayer;

import unnamed.DefaultsMarker;

public final class VideoPlayerOptions {
	public Long backBufferDurationMs;
	public boolean mixWithOthers;

	public VideoPlayerOptions() {
		this(false, null, 3, null);
	}

	public VideoPlayerOptions(boolean mixWithOthers, Long backBufferDurationMs, int mask, DefaultsMarker defaultsMarker) {
		// Bit 1 set defaults mixWithOthers to false, and bit 2 defaults backBufferDurationMs to
		// null. The no-argument constructor passes 3 to default both.
		this((mask & 1) != 0 ? false : mixWithOthers, (mask & 2) != 0 ? null : backBufferDurationMs);
	}

	public VideoPlayerOptions(boolean mixWithOthers, Long backBufferDurationMs) {
		this.mixWithOthers = mixWithOthers;
		this.backBufferDurationMs = backBufferDurationMs;
	}

	public VideoPlayerOptions(VideoPlayerOptions options) {
		this(options.mixWithOthers, options.backBufferDurationMs);
	}

}
