package unnamed;

/**
 * Told by the messaging service about an inbox message that arrived while the app is in front.
 */
public interface WakeListener {
    Object invoke(Object partnerId, Object msgId);
}
