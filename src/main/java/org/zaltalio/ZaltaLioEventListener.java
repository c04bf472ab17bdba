package org.zaltalio;

/**
 * Functional interface for event listener.
 */
public interface ZaltaLioEventListener
{
    /**
     * Implement this method to process ZaltaLio events.
     * @param evt the event
     */
    public void onZaltaLioEvent(ZaltaLioEvent evt);
}
