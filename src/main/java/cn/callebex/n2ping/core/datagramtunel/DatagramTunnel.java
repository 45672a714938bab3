/*
 * Declares an empty class with no fields or methods.
 */
package cn.callebex.n2ping.core.datagramtunel;

public class DatagramTunnel {
}
