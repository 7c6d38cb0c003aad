package com.fenlerel.f.contract;

/**
 * Where downloaded sounds are kept: one directory per dictionary base url.
 */
public interface RenderConfig {

	public void registerDictionary(String base);

	/**
	 * The path prefix of the sound files of the dictionary, ending with a separator.
	 */
	public String getDirectoryPrefix(String base);

	public boolean exists(String path);
}
