/*
 * Two shared flags that stay null until MainApp.onCreate fills them.
 */
package com.miroro.beetv;

/** The udpxy flags that MainApp sets: whether the binary exists and whether it can execute. */
public final class UdpxyFlags {

    public static Boolean binaryExists, binaryExecutable;
}
