package com.fenlerel.msdict.viewer.dictionary.registration;

/**
 * Told when the registration state has changed.
 */
public interface RegistrationListener {
	public void onRegistrationChanged();
}
