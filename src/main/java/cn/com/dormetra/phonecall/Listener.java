/*
 * Declares an empty interface with no methods.
 */
package cn.com.dormetra.phonecall;

public interface Listener {
}
