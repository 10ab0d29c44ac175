package com.obvefen.core.base;

/**
 * Base of the managers whose listeners extend BaseController.Listener.
 */
public class BaseController extends BaseManager {

    /** Marker of the developer listeners of these managers. */
    public interface Listener extends BaseManager.Listener {
    }
}
