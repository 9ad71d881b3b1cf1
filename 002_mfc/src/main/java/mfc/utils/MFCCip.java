package mfc.utils;

/**
 * The host client's cipher holder; MFCapp only constructs it.
 */
public class MFCCip {
}
