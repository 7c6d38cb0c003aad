package com.fenlerel.common.observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its action whenever the observed state (licence, registration, purchase) is reported as
 * changed through notifyChanged(). Observers are held weakly: one lives as long as its owner keeps
 * a reference to it.
 */
public class ChangeObserver
{
	private static final List<WeakReference<ChangeObserver>> observers = new ArrayList<WeakReference<ChangeObserver>>();

	private final Runnable action;

	public ChangeObserver(Runnable action)
	{
		this.action = action;
		synchronized (observers)
		{
			observers.add(new WeakReference<ChangeObserver>(this));
		}
	}

	/**
	 * Runs the action of every observer still alive, and forgets the others.
	 */
	public static void notifyChanged()
	{
		List<ChangeObserver> alive = new ArrayList<ChangeObserver>();
		synchronized (observers)
		{
			for (int i = observers.size() - 1; i >= 0; i--)
			{
				ChangeObserver observer = observers.get(i).get();
				if (observer == null)
					observers.remove(i);
				else
					alive.add(observer);
			}
		}
		for (ChangeObserver observer : alive)
			observer.action.run();
	}
}
