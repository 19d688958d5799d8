/*
 * Relays adapter callbacks to the owning agent: peer-status updates are forwarded directly, one
 * call per listed peer, while find-peer results are posted to the agent's c_3 and delivered as one
 * callback per found peer, or as a single null-peer callback carrying any non-zero result.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.List;

final class SAAgent$4 implements SAAdapter.c {
    final SAAgent saAgent;

    SAAgent$4(SAAgent sAAgent) {
        this.saAgent = sAAgent;
    }

    @Override
    public final void b(int status, List<SAPeerAgent> list) {
        // Only statuses 1 and 2 reach the agent, each listed peer forwarded with that status; any
        // other status is silently dropped.
        if (status == 1) {
            for (SAPeerAgent peerAgent : list) {
                Log.i(SAAgent.a, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + this.saAgent.getClass().getSimpleName());
                this.saAgent.onPeerAgentUpdated(peerAgent, status);
            }
            return;
        }
        if (status == 2) {
            for (SAPeerAgent peerAgent : list) {
                Log.i(SAAgent.a, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + this.saAgent.getClass().getSimpleName());
                this.saAgent.onPeerAgentUpdated(peerAgent, status);
            }
        }
    }

    @Override
    public final void a(final int result, final List<SAPeerAgent> list) {
        // Results are delivered on the agent's handler thread
        if (this.saAgent.c_3 != null) {
            // When c_3 is null the find result is discarded and no callback fires.
            this.saAgent.c_3.post(new Runnable(){

                @Override
                public final void run() {
                    SAAgent.access$1000(SAAgent$4.this.saAgent);
                    // Result 0 yields one callback per peer, so an empty list yields none; two
                    // peers give two onFindPeerAgentResponse(peer, 0) calls.
                    if (result == 0) {
                        for (SAPeerAgent peerAgent : list) {
                            Log.i(SAAgent.a, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + SAAgent$4.this.saAgent.getClass().getSimpleName());
                            SAAgent$4.this.saAgent.onFindPeerAgentResponse(peerAgent, 0);
                        }
                        return;
                    }
                    Log.d(SAAgent.a, "no matching peers found  send  null  to indicate UI");
                    SAAgent$4.this.saAgent.onFindPeerAgentResponse(null, result);
                }
            });
        }
    }
}
