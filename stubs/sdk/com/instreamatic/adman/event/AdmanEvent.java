/* Stand-in for the Instreamatic Adman SDK's ad event and its listener. */
package com.instreamatic.adman.event;

public class AdmanEvent {
    private final Type _type;

    public AdmanEvent(Type type) {
        _type = type;
    }

    public Type getType() {
        return _type;
    }

    public enum Type {
        NONE, FAILED, READY, STARTED, COMPLETED
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }
}
