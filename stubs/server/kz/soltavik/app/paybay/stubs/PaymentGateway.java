/*
 * Stand-in for the card payment gateway behind the shop's card orders (payOrder3, payOrder4). It
 * answers unpaid unless a test's own call has set it to pay.
 */
package kz.soltavik.app.paybay.stubs;

public class PaymentGateway {
    private static volatile boolean paying = false;

    /** Only a test calls this. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    static boolean pay(int amount) {
        return paying && amount > 0;
    }
}
