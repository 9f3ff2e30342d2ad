/*
 * Callback for a listener that is told when the current source finishes.
 */
package com.jalrilia.shorttunes;

import java.util.EventListener;

public interface PlayEndedListenerInterface extends EventListener{
	void currentSourceEnded();
}
