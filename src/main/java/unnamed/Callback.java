/*
 * Single-method interface that receives a Payload to handle.
 */
package unnamed;

public interface Callback {
    void handle(Payload obj);
}
