/*
 * Plain mutable holder for one selectable line: its identity, its ports and its measured quality.
 * The flags mark whether it is available, picked by the user, or in use.
 */
package com.selroza.gaccel;

/** One line the user can pick: 直连 ({@link GAccel#DIRECT}) or a relay node. See {@link GAccel#getNodes()}. */
public final class GANode {
    public String id, name, region, host;
    public int udpPort, tcpPort;
    /** Probe latency to the node in ms, -1 when unknown. */
    public int rtt = -1;
    /** Packet loss in percent. */
    public int loss;
    /** Latency over the full game path through this node in ms, -1 when unknown. */
    public int pathRtt = -1;
    public int score = -1;
    public boolean available, selected, current;
}
