/*
 * Carries one flag telling whether an update command was sent to the ipee.
 */
package com.dalvomex.wisablueflushapp.Model;

public class IpeeUpdateInfoModel {

    public boolean commandSendToIpee;
}
