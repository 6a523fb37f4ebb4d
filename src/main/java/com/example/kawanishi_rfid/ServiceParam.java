/*
 * Holds a single CommScanner in a static field shared across the process.
 */
package com.example.kawanishi_rfid;

import com.mellerix.scannersdk.Common.CommScanner;

import java.io.Serializable;

public class ServiceParam implements Serializable
{
	public static CommScanner commScanner;
}
