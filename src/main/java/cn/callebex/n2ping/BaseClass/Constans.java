/*
 * Declares an empty class that has no fields or methods.
 */
package cn.callebex.n2ping.BaseClass;

public class Constans {
}
