/*
 * Notifications for the start and the end of a fade transition.
 */
package com.peltedor.lr.screen;

public interface TransitionListener {

	void onFadeInFinished();

	void onFadeOutFinished();

}
