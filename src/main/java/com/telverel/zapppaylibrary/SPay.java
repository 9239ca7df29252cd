/*
 * Runs a two-step Sarawak Pay checkout against a merchant backend at the configured URL.
 * placeOrderSP posts an order "add" request, and when the backend answers with enc_data the SDK
 * factory is handed that payload with this object as callback. The SDK then calls payResult, which
 * posts the returned flag back as a "sarawakpay_decrypt" request. The merchant id and amount saved
 * by placeOrderSP are reused by that second request, so placeOrderSP must run first on the same
 * instance. The final outcome reaches the app only through SPayListener.onDataLoaded, as a JSON
 * object with a status field.
 */
package com.telverel.zapppaylibrary;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import torrevik.paylibrary.BaseCallbackBean;
import torrevik.paylibrary.SarawakAPI;
import torrevik.paylibrary.SarawakPay;
import torrevik.paylibrary.SarawakPayCallback;

public class SPay implements SarawakPayCallback {

    public interface SPayListener {
        void onDataLoaded(JSONObject data);
    }

    /**
     * Created once in the constructor from the Context; the SDK request in placeOrderSP goes
     * through it.
     */
    private SarawakAPI mFactory; // Sarawak Pay Variables
    private String api_key = "";
    private String secret_key = "";
    private String m_order_id = "";
    private String m_order_no = "";
    private String m_url = "";
    private String m_mer_uid = "";
    /**
     * Set by placeOrderSP and sent again as a string in the decrypt request; before any order it
     * stays 0.0 and is sent as "0.0".
     */
    private Float m_pay_amount = 0.0f;

    private SPayListener listener = null;

    /**
     * The field is read only when a response arrives, so a listener set after placeOrderSP still
     * gets the result if it is set before that response; with none set, results are dropped.
     */
    public void setSPayListener(SPayListener listener) {
        this.listener = listener;
    }

    public SPay (String api_key,String secret_key,Context p_context,String p_url) {
        this.api_key = api_key;
        this.secret_key = secret_key;
        this.m_url = p_url;

        this.mFactory = SarawakPay.createFactory(p_context); // Initiate SPAY Factory
    }

    /**
     * Returns "done" once the request is handed to CallAPI, which only means it was dispatched;
     * whether the order was placed is known only through the callbacks. A checked IOException
     * gives "error", and any other exception, e.g. a null p_pay_amount, gives "error from catch".
     */
    public String placeOrderSP(String mer_uid, String p_order_no, Float p_pay_amount, String p_desc){
        Crypto crypt = new Crypto();

        this.m_mer_uid = mer_uid;
        this.m_pay_amount = p_pay_amount;

        //Begin Place Order on Sarawak Pay
        String strUrl = m_url;
        String strAuth = "";
        // Kept because inside the anonymous listener below, this refers to the listener, while the
        // SDK needs this SPay as its callback.
        SPay pay = this;
        try {
            // The same call builds the auth value for both requests from the two keys.
            strAuth = crypt.encrypt(secret_key, api_key, secret_key);

            JSONObject jsonPass = new JSONObject();
            jsonPass.put("component", 			"order"); //contant
            jsonPass.put("action", 			    "add"); //contant
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("mer_uid",      		mer_uid);
            jsonParam.put("order_no",          	p_order_no);
            // Sent via Float.toString, so 12.5f becomes "12.5" and 10f becomes "10.0".
            jsonParam.put("pay_amount",          	p_pay_amount.toString());
            jsonParam.put("description",        p_desc);
            jsonParam.put("pay_type",           "sarawakpay");
            jsonPass.put("param",             jsonParam);

            final String strValue = jsonPass.toString();

            CallAPI v_api = new CallAPI();

            v_api.setListener(new CallAPI.Listener() {
                public void onResult(String result) {
                    Log.i("Response", "from listener: " + result);
                    try {
                        JSONObject v_result = new JSONObject(result);
                        v_result = v_result.getJSONObject("result");

                        // enc_data, order_id and order_no are read in that order before sendReq;
                        // if any of them or the result object is missing, the JSONException skips
                        // sendReq and the listener gets internal_error.
                        String enc_data = v_result.getString("enc_data");

                        m_order_id = v_result.getString("order_id");
                        m_order_no = v_result.getString("order_no");

                        Log.i("enc_data", enc_data);

                        // Passing this as callback makes the SDK call payResult, which continues
                        // with decryptSPOrder.
                        mFactory.sendReq(enc_data,pay);

                    } catch (JSONException err) {
                        // the order was not placed: the listener hears of it as the decrypt step's errors
                        Log.d("Error", err.toString());
                        if (listener != null) {
                            try {
                                listener.onDataLoaded(new JSONObject().put("status", "error").put("msg", "internal_error"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            Log.i("check", strUrl);
            Log.i("check", strValue);

            v_api.execute(strUrl,strValue,strAuth,api_key);

            return "done";
        }catch(IOException e){
            e.printStackTrace();
            return "error";
        }catch (Exception e){
            e.printStackTrace();
            return "error from catch";
        }

        //End Place Order on Sarawak Pay

    }

    // Begin on SarawakPay Callback
    @Override
    public void payResult(BaseCallbackBean baseCallbackBean) {
        String returnFlag = baseCallbackBean.getFlag();

        Log.e("数据", "payResult: "+returnFlag );

        // The flag from the SDK is what the backend is asked to decrypt; the string returned by
        // decryptSPOrder is ignored here.
        decryptSPOrder(baseCallbackBean.getFlag());

    }

    public String decryptSPOrder(String enc_data){
        Crypto crypt = new Crypto();
        //Begin Decrypting the enc_data

        String strUrl2 = m_url;
        String strAuth2 = "";

        try {
            strAuth2 = crypt.encrypt(secret_key, api_key, secret_key);

            JSONObject jsonPass2 = new JSONObject();
            jsonPass2.put("component", 			"order"); //contant
            jsonPass2.put("action", 			    "sarawakpay_decrypt"); //contant
            JSONObject jsonParam2 = new JSONObject();
            jsonParam2.put("enc_data",      		enc_data);
            jsonParam2.put("mer_uid",          	m_mer_uid);
            jsonParam2.put("pay_amount",        m_pay_amount.toString());
            jsonPass2.put("param",             jsonParam2);

            final String strValue2 = jsonPass2.toString();

            CallAPI v_api = new CallAPI();

            v_api.setListener(new CallAPI.Listener() {
                public void onResult(String result) {
                    Log.i("Response", "from decrypt enc_data: " + result);
                    // The listener gets either status plus result, or status plus msg.
                    JSONObject jsonReturn = new JSONObject();
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("result")) {
                            JSONObject v_result = jsonObject.getJSONObject("result");

                            // A result without pay_status throws and ends in internal_error
                            // through the catch below.
                            String pay_status = v_result.getString("pay_status");

                            if (pay_status.equals("success")) {
                                Log.i("pay_status", "success");
                                JSONObject v_spay_result = v_result.getJSONObject("spay_result");

                                jsonReturn.put("status", "success");
                                jsonReturn.put("result", v_spay_result);


                            } else {
                                // Add some handler for failed case
                                Log.i("pay_status", "error?");

                                // Any pay_status other than exactly "success" is reported with the
                                // generic internal_error message, not the backend's status.
                                jsonReturn.put("status", "error");
                                jsonReturn.put("msg", "internal_error");

                            }

                        } else {
                            // Without a result object the backend's code is passed through as msg,
                            // e.g. {"code":"payment_failed"} gives status error and msg
                            // payment_failed; a missing code throws and becomes internal_error.
                            String error_code = jsonObject.getString("code");
                            if (error_code.equals("payment_failed")) {
                                Log.e("error_code", error_code);
                            }
                            jsonReturn.put("status", "error");
                            jsonReturn.put("msg", error_code);
                        }
                    }catch (JSONException err) {
                        Log.d("Error", err.toString());

                        try {
                            jsonReturn.put("status", "error");
                            jsonReturn.put("msg", "internal_error");
                        }catch(JSONException e){
                            e.printStackTrace(); // should impossible
                        }

                    }

                    //process listener here
                    if (listener != null) {
                        // Reached after each branch above and after the parse-error path, so each
                        // response gives one call when a listener is set.
                        listener.onDataLoaded(jsonReturn);
                    }
                }
            });


            v_api.execute(strUrl2,strValue2,strAuth2,api_key);

            return "done";
        }catch(IOException e){
            e.printStackTrace();
            return "error";
        }catch (Exception e){
            // Unlike the other catches, nothing is printed here, so the failure shows only in the
            // returned string.
            return "error from catch";
        }
    }
    //End on SarawakPay Callback
}
