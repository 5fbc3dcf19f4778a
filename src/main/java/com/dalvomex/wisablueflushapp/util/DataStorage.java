/*
 * Process-wide holder for a disconnect flag, a password, protocol bounds, and the minimum and
 * current firmware versions, shared through one lazily created instance.
 * compareToMinimumSupportedVersion and compareVersion order versions by major, then minor, then
 * revision, then beta. Beta 0 marks a release and ranks above any nonzero beta of the same
 * major.minor.revision. The fields are public and mutable, so callers can change the reference
 * versions both comparisons use.
 */
package com.dalvomex.wisablueflushapp.util;

public class DataStorage {
    /////////////////
    // START > Bluetooth connection relevant fields

    // Custom variable to check if disconnection normal came out
    public boolean manualDisconnect = false;

    // END < Bluetooth connection relevant fields

    /////////////////
    // START > Singleton fields
    private static DataStorage instance;
    // END < Singleton fields

    /////////////////
    // START > Password Settings
    public String password;
    // END < Password Settings

    /////////////////
    // START > Firmware relevant fields

    // Minimum firmware version the app supports
    public int minimumMajorFirmwareVersion = 1;
    public int minimumMinorFirmwareVersion = 2;
    public int minimumRevisionFirmwareVersion = 4;
    public int minimumBetaFirmwareVersion = 1;

    /**
     * Protocol version bounds; neither comparison below reads them.
     */
    public int appProtocolVersionMin = 1;
    public int appProtocolVersionMax = 3;

    // Path to the firmware file
    public String firmwarePath = "wisa1.2.2.alx";

    // Current versions
    public int majorFirmwareVersion = 1;
    public int minorFirmwareVersion = 2;
    public int revisionFirmwareVersion = 2;
    public int betaFirmwareVersion = 0;
    // END < Firmware relevant fields

    // Singleton instance getter
    public static DataStorage getInstance() {
        if(instance == null) {
            instance = new DataStorage();
        }
        return instance;
    }

    /**
     * Protected, so code outside the package and not subclassing gets an instance only through
     * getInstance.
     */
    protected DataStorage() {

    }

    /**
     * Compares firmware version with app-global minimum supported firmware version
     * -1: given firmware version is smaller
     * 0: given firmware version is equal
     * 1: given firmware version is larger
     */
    public int compareToMinimumSupportedVersion(int major, int minor, int revision, int beta) {
        // Trace against the minimum 1.2.4 beta 1: 1.2.4 beta 0 returns 1 because a release
        // outranks a beta; 1.2.5 beta 3 returns 1 at the revision step; 1.2.3 returns -1.
        int result;
        result = major < minimumMajorFirmwareVersion ? -1 : major == minimumMajorFirmwareVersion ? 0 : 1;
        if(result != 0) {
            return result;
        } else {
            result = minor < minimumMinorFirmwareVersion ? -1 : minor == minimumMinorFirmwareVersion ? 0 : 1;
            if(result != 0) {
                return result;
            } else {
                result = revision < minimumRevisionFirmwareVersion ? -1 : revision == minimumRevisionFirmwareVersion ? 0 : 1;
                if(result != 0) {
                    return result;
                } else {
                    // A release (beta 0) ranks above a beta build of the same revision, and a beta
                    // ranks below a release, before any numeric compare of beta.
                    if(beta == 0 && minimumBetaFirmwareVersion != 0) {
                        return 1;
                    }

                    if(beta != 0 && minimumBetaFirmwareVersion == 0) {
                        return -1;
                    }

                    // Reached only when both betas are zero or both are nonzero.
                    result = beta < minimumBetaFirmwareVersion ? -1 : beta == minimumBetaFirmwareVersion ? 0 : 1;
                    return result;
                }
            }
        }
    }

    /**
     * Compares given version numbers with the current firmware version fields
     * -1: given version is smaller
     * 0: given version is equal
     * 1: given version is larger
     */
    public int compareVersion(int major, int minor, int revision, int beta) {
        // Same rules as compareToMinimumSupportedVersion, but checked against the current version
        // fields. With the current 1.2.2 beta 0, input 1.2.2 beta 3 returns -1 and 1.2.3 returns
        // 1.
        int result;
        result = major < majorFirmwareVersion ? -1 : major == majorFirmwareVersion ? 0 : 1;
        if(result != 0) {
            return result;
        } else {
            result = minor < minorFirmwareVersion ? -1 : minor == minorFirmwareVersion ? 0 : 1;
            if(result != 0) {
                return result;
            } else {
                result = revision < revisionFirmwareVersion ? -1 : revision == revisionFirmwareVersion ? 0 : 1;
                if(result != 0) {
                    return result;
                } else {
                    if(beta == 0 && betaFirmwareVersion != 0) {
                        return 1;
                    }
                    if(beta != 0 && betaFirmwareVersion == 0) {
                        return -1;
                    }
                    result = beta < betaFirmwareVersion ? -1 : beta == betaFirmwareVersion ? 0 : 1;
                    return result;
                }
            }
        }
    }
}
