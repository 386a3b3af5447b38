package com.wanpu.pay;

/** Test-only switch: makes the billing stand-in answer paid (or unpaid again). */
public class Billing {
	public static void setPaid(boolean paid) {
		PayConnect.paid = paid;
	}
}
