package com.selderix.i9000s.api.emv;

import java.util.Hashtable;

/**
 * One AID of the contact kernel, with the parameters it was added with (the keys of
 * EmvNfcKernelApi.updateAID's table).
 */
public class EmvAidData extends Hashtable<String, String> {
}
