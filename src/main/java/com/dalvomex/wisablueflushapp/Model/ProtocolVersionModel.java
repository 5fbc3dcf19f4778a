/*
 * Wraps a single protocol version number.
 */
package com.dalvomex.wisablueflushapp.Model;

public class ProtocolVersionModel {

    public int protocolVersion;
}
