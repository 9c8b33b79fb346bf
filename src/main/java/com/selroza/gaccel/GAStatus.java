/*
 * Plain mutable snapshot of the switches, the server's verdict, the node choice, latencies and
 * traffic counters. Strings default to empty rather than null, except the node ids, and latencies
 * default to -1.
 */
package com.selroza.gaccel;

/** Snapshot of the accelerator's state. See {@link GAccel#getStatus()}. */
public final class GAStatus {
    public boolean started, userEnabled, serverEnabled, ready, probing, hooksInstalled;
    /** True when the latency target is the bootstrap host rather than the game's own server. */
    public boolean referenceServer;
    /** True when auto selection currently routes direct. */
    public boolean directPreferred;
    public String serverReason = "", mode = "", hookSkipReason = "";
    /** Null means auto. */
    public String selectedNodeId, currentNodeId;
    public int tunnelRtt = -1, directRtt = -1;
    public long tcpTotal, tcpFail, tcpActive, udpFlows;
}
