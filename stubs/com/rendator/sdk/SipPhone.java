// Stands in for the vendor SDK's phone instance (SipPhone).
// placeholder until the SDK base merges
package com.rendator.sdk;

public class SipPhone {
}
