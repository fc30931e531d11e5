package call.incoming;

import app.call.CallSession;
import app.call.CallState;

import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;

/**
 * {@code EndedCall} is a call object built from signaling data that starts
 * directly in the {@code Ended} state.
 */
public class EndedCall extends CallSession {
    /**
     * Creates an ended call from the supplied signaling data.
     */
    public EndedCall(String recId, AiaccLibSignalingPrm prm) {
        // Record id, terminals, both times and display data come straight from the signaling
        // block.
        super(recId, prm.getkSrcTermNo(), prm.getkDstTermNo(), prm.getnCTime(), prm.getnTTime(), prm.getDsp());
        // No signaling is sent to end this call.
        setState(CallState.Ended);
    }
}
