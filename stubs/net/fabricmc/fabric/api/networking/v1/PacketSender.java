// Stand-in for Fabric API's PacketSender: handed to connection events (Seed Renderer sends nothing).
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to the other side of a connection. */
public interface PacketSender {
}
