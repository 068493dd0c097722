package io.oblevik.runtime.sync.event;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Change of a cached element, detected by a runtime watcher and sent to a {@link WatcherEventListener}.
 */
@Getter
@Setter
@ToString
public class WatcherEvent {

    private final ElementType elementType;
    private final EventType eventType;
    private int id;
    private String code;
    /**
     * Modification time in milliseconds, 0 when unknown.
     */
    private long timestamp;

    public WatcherEvent(ElementType elementType, EventType eventType) {
        this.elementType = elementType;
        this.eventType = eventType;
    }

}
