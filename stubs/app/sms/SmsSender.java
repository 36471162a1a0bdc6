/*
 * Stand-in for the SMS billing client. Billing is not rebuilt: every purchase sent through it is
 * answered unpaid, at once, through SmsCallback.onBillingResult(..., false).
 */
package app.sms;

public class SmsSender
{
	private final SmsCallback callback;
	private String prefix = "";

	public SmsSender(SmsCallback callback) throws ClassNotFoundException
	{
		this.callback = callback;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public void enqueue(String address, String code, Object extra)
	{
		callback.onBillingResult(code, prefix + address, null, false);
	}
}
