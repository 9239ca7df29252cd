// The wallet app's service interface: which of its activities takes a payment request.
package my.gov.sarawak.paybills;

interface IPayAidlInterface {
    String getTargetPackName();
}
