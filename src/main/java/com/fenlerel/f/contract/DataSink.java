package com.fenlerel.f.contract;

/**
 * Represents entity that knows how to store raw data received from Content
 * Stream reader.<br>
 * Is used by downloader to store sound content after it has been downloaded
 */
public interface DataSink {

	/**
	 * After the sink is created, the path of the word file is provided to open
	 * it
	 * 
	 * @param aPath
	 *            path of the word file
	 * @throws PronouncerException
	 *             if sink cannot be accessed
	 */
	public void open(String aPath) throws PronouncerException;

	/**
	 * After sink is opened all bytes received from the content source are
	 * written here
	 * 
	 * @param aBuf
	 *            buffer with bytes to be written
	 * @param aLen
	 *            number of bytes taken from buffer
	 * @throws PronouncerException
	 *             if sink cannot be accessed
	 */
	public void write(byte[] aBuf, int aLen) throws PronouncerException;

	/**
	 * After all bytes are written to the DataSink, the DataSink is finished
	 * 
	 * @throws PronouncerException
	 *             if sink cannot be accessed
	 */
	public void finish() throws PronouncerException;

	/**
	 * Plays the downloaded file at the given path
	 */
	public abstract void start(String aDownloadedFile);
}
