package com.belrorix.voxox.sip;

/**
 * pjmedia codec priorities: the highest one and the lowest one that still leaves the codec enabled.
 */
final class CodecPriority {
    static final int HIGH = 255;
    static final int LOW = 1;

    private CodecPriority() {
    }
}
