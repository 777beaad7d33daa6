package com.selderix.i9000s.api.emv;

import java.util.Hashtable;

/**
 * One AID of the contactless kernel, with the parameters it was added with (the keys of
 * EmvNfcKernelApi.updateAID's table).
 */
public class ContactlessAidData extends Hashtable<String, String> {
}
