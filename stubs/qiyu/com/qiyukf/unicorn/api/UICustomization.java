/* Stand-in for the Qiyu customer-service SDK (not served by any registry): chat UI settings. */
package com.qiyukf.unicorn.api;

public class UICustomization {

    /** Hides the voice button of the input bar. */
    public boolean hideAudio;

    /** Hides the voice button while a robot is answering. */
    public boolean hideAudioWithRobot;
}
