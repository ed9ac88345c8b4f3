/*
 * Single-method callback that receives a Response object.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Response response);
}
