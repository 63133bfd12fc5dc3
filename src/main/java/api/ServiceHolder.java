/*
 * Keeps one CheckoutApi in a volatile static field, visible across threads.
 */
package api;

public abstract class ServiceHolder {
    public static volatile CheckoutApi sharedService;
}
