/*
 * Gives the streaming layer timestamps read on each call from the publisher's current video
 * device.
 */
package com.letv.recorder.controller;

import com.le.share.streaming.PtsProvider;

/**
 * [视频PTS提供者]<br/>
 *
 */
final class VideoPtsProvider implements PtsProvider {
	/**
	 * The Publisher.
	 */
	final Publisher publisher;

	/**
	 * [默认构造]<br/>
	 * @param publisher The Publisher.
	 */
	VideoPtsProvider(Publisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public final long getPts() {
		return this.publisher.getVideoDevices().getVideoPts();
	}
}
