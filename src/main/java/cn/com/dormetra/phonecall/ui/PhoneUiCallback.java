/*
 * Empty interface with no methods, so it declares no callbacks.
 */
package cn.com.dormetra.phonecall.ui;

public interface PhoneUiCallback {
}
