/*
 * Holds a profile's daily step goal, stored as one row per profile.
 */
package com.selmemex.max.been;

public class Goal {

	private int step;

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}
}
