/*
 * A plain mutable holder for the settings of one channel: its name, the garbage thread count, the
 * channel and element timeouts, the pause between checks and a storage class name. It has only
 * getters and setters, with no validation or defaults. Every field is a boxed type, so any setting
 * never set stays null. The four numeric settings match the constructor arguments of
 * MisaRiaChannelGarbageManager.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.configuration;

public class MisaRiaChannelConfiguration {

	private String channelName;

	/**
	 * MisaRiaChannelGarbageManager passes this count to Executors.newFixedThreadPool, which
	 * rejects values below one.
	 */
	private Integer garbageThreadAmount;

	/**
	 * This and the element timeout are Long, while the wait time below is an Integer.
	 */
	private Long channelTimeOutInMilliseconds;

	private Long elementTimeOutInMilliseconds;

	private Integer waitTimeBetweenCheckingChannelsInMilliseconds;

	private String storageClassName;

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public Integer getGarbageThreadAmount() {
		return garbageThreadAmount;
	}

	public void setGarbageThreadAmount(Integer garbageThreadAmount) {
		this.garbageThreadAmount = garbageThreadAmount;
	}

	public Long getChannelTimeOutInMilliseconds() {
		return channelTimeOutInMilliseconds;
	}

	public void setChannelTimeOutInMilliseconds(Long channelTimeOutInMilliseconds) {
		this.channelTimeOutInMilliseconds = channelTimeOutInMilliseconds;
	}

	public Long getElementTimeOutInMilliseconds() {
		return elementTimeOutInMilliseconds;
	}

	public void setElementTimeOutInMilliseconds(Long elementTimeOutInMilliseconds) {
		this.elementTimeOutInMilliseconds = elementTimeOutInMilliseconds;
	}

	public Integer getWaitTimeBetweenCheckingChannelsInMilliseconds() {
		return waitTimeBetweenCheckingChannelsInMilliseconds;
	}

	public void setWaitTimeBetweenCheckingChannelsInMilliseconds(Integer waitTimeBetweenCheckingChannelsInMilliseconds) {
		this.waitTimeBetweenCheckingChannelsInMilliseconds = waitTimeBetweenCheckingChannelsInMilliseconds;
	}

	public String getStorageClassName() {
		return storageClassName;
	}

	public void setStorageClassName(String storageClassName) {
		this.storageClassName = storageClassName;
	}

	@Override
	public String toString() {
		return "MisaRiaChannelConfiguration{" + "channelName='" + channelName + '\'' + ", garbageThreadAmount="
				+ garbageThreadAmount + ", channelTimeOutInMilliseconds=" + channelTimeOutInMilliseconds
				+ ", elementTimeOutInMilliseconds=" + elementTimeOutInMilliseconds
				+ ", waitTimeBetweenCheckingChannelsInMilliseconds=" + waitTimeBetweenCheckingChannelsInMilliseconds
				+ ", storageClassName='" + storageClassName + '\'' + '}';
	}
}
