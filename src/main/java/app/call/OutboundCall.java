package app.call;

import app.media.call.MediaCallSession;

import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;

public class OutboundCall extends MediaCallSession {
    /**
     * Creates a new outbound call to use.
     * @param prm Message that was sent to initiate call.
     */
    public OutboundCall(AiaccLibSignalingPrm prm) {
        // Starts under a fixed CID. The dispatcher moves it to the library-assigned CID on 31001
        // or 24041 while it is Preparing.
        super("temp-outbound-cid", prm);
    }
}
