/*
 * The SMS billing client's callback (stand-in side, see SmsSender): receives each purchase result.
 */
package app.sms;

public interface SmsCallback
{
	void onBillingResult(String code, String txId, String randomId, boolean isOk);
}
