/* Stand-in for the BBPOS WisePad SDK (a card-reader device): a CA public key held by the reader (the stand-in reports none). */
package com.bbpos.wisepad;

public class CAPK {
}
