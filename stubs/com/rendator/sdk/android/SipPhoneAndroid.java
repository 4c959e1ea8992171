// Stand-in for the vendor SDK's Android phone.
package com.rendator.sdk.android;

import com.rendator.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {
}
