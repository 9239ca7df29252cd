package torrevik.paylibrary;

/**
 * Receives the wallet's answer to a payment request sent through SarawakAPI.sendReq.
 */
public interface SarawakPayCallback {
    void payResult(BaseCallbackBean baseCallbackBean);
}
