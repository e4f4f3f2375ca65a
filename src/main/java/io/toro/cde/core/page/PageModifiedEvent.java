package io.toro.cde.core.page;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a page was saved or deleted.
 */
public class PageModifiedEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    public PageModifiedEvent(Page page) {
        super(page);
    }

    public Page getPage() {
        return (Page) getSource();
    }
}
