/*
 * Generic contract: initialize, purge, and update returning a list of A.
 */
package com.elnetro.component;

import java.util.List;

public interface MediaManager<A>
{

    public void initialize();
    public void purge();
    List<A> update(Object...params);
}
